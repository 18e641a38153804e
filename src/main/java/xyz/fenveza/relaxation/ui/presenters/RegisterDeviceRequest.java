/*
 * Registers the device with the backend on a background thread and stores the device id the server
 * returns. The query can carry an optional Firebase token, and the body holds the DeviceData
 * description as JSON under "device", signed the same way as the comment requests. Nothing is
 * reported back to the caller: success only updates DeviceData, and failures are only printed.
 */
package xyz.fenveza.relaxation.ui.presenters;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.fenveza.relaxation.Utils.DeviceData;
import xyz.fenveza.relaxation.api.Params;

/**
 * Holds no state; each call starts its own thread, so calling twice sends two separate
 * registrations.
 */
public class RegisterDeviceRequest {
    public void registerDevice(final String firebaseToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append("mode=").append("registerDevice");
                    builder.append("&app_version=").append("1.5.65.92");
                    builder.append("&platform=").append(Params.PLATFORM_TYPE);
                    builder.append("&version_4k=").append("3");
                    builder.append("&languageName=").append(Locale.getDefault().getLanguage().toUpperCase());
                    builder.append("&time=").append(System.currentTimeMillis());
                    // TextUtils.isEmpty is true for null and "", so in either case the
                    // firebaseToken parameter is left out of both the URL and the signed string.
                    if(!TextUtils.isEmpty(firebaseToken))
                    builder.append("&firebaseToken="+firebaseToken);

                    String mUrl = "https://backend.example/vimeo/API.php?" + builder.toString();
                    JSONObject obj = new JSONObject();
                    try
                    {
                        // If this put fails, obj stays empty and the request is still sent with
                        // "{}" as jsonData.
                        obj.put("device", DeviceData.toJSON());
                    }
                    catch (JSONException e) {
                        Log.d("CheckDevice", e.getLocalizedMessage());
                    }

                    URL url = new URL(mUrl);
                    HttpURLConnection client = (HttpURLConnection) url.openConnection();
                    client.setRequestMethod("POST");
                    // Signed over the query, the fixed suffix and the unencoded JSON text, as in
                    // commentVideo.
                    String signature = DeviceData.sha1Hash(builder.toString() + "SIGNING_SALT_PLACEHOLDER" + obj.toString()).toLowerCase();
                    String payload = "jsonData=" + URLEncoder.encode(obj.toString(), "UTF-8") + "&signature=" + signature;

                    BufferedOutputStream os = new BufferedOutputStream(client.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();

                    if (client.getResponseCode() != 200)
                        throw new Exception("Invalid response code");

                    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    builder.delete(0, builder.length());
                    String line="";
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    client.disconnect();
                    JSONObject root = new JSONObject(builder.toString());
                    String status = root.optString("status", "error");
                    switch (status) {
                        case "ok":
                            // optLong returns -1 when device_id is missing or not numeric, and
                            // only positive ids are stored; for example {"status":"ok"} leaves any
                            // earlier id unchanged.
                            long device_id = root.optLong("device_id", -1);
                            if (device_id > 0)
                                DeviceData.setDeviceID(device_id);
                            Log.d("Device data", root.toString());

                            break;
                        case "error":
                            // Server errors become exceptions caught below, where they are only
                            // printed; the caller never learns that registration failed.
                            throw new Exception(root.optString("error_message", "Unknown error"));
                        default:
                            throw new Exception("Unknown status: " + root.optString("status", "no status"));
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }}).start();


    }
}
