/*
 * Loads the playlist catalogue for the home screen through Retrofit and, separately, registers the
 * device with the server over a raw HttpURLConnection on a background thread. getAllVideoPlaylist
 * signs an ordered parameter map and reports either the playlist response or an error message to
 * the HomeView. registerDevice signs a hand-built query together with the device JSON and posts
 * both. On an ok status it stores the returned device id through DeviceData, which is where
 * getAllVideoPlaylist reads its device_id.
 */
package xyz.fenveza.relaxation.ui.presenters;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Utils.DeviceData;
import xyz.fenveza.relaxation.Utils.LocaleManager;
import xyz.fenveza.relaxation.api.Params;
import xyz.fenveza.relaxation.api.apiClient;
import xyz.fenveza.relaxation.api.apiRest;
import xyz.fenveza.relaxation.entity.relax_app_model.VideoPlayListResponse;
import xyz.fenveza.relaxation.ui.view.HomeView;

public class HomePresenter {

    private HomeView view;

    public HomePresenter(HomeView view) {
        this.view = view;
    }

    public void getAllVideoPlaylist() {
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("mode", "playlists_v1");
        params.put("app_version", "1.5.65.92");
        // new_videos is put again below. Re-putting an existing key in a LinkedHashMap keeps its
        // first position, so the key appears once, in third place, in the signed query.
        params.put("new_videos", "1");
        params.put("platform", Params.PLATFORM_TYPE);
        params.put("version_4k", 3);
        params.put("languageName", LocaleManager.getAppLang(MyApplication.getInstance()).toUpperCase());
        params.put("time", System.currentTimeMillis());
        params.put("device_id", DeviceData.getDeviceID());
        // picture_width is an Integer here, unlike the "780" strings used by the other requests.
        params.put("picture_width", 1280);
        params.put("new_videos", "1");

        if (MyApplication.getInstance().getCurrentUser() != null) {
            params.put("userID", "" + MyApplication.getInstance().getCurrentUser().getId());
        }

        String signature = DeviceData.sha1Hash(DeviceData.getStringFromMapQuery(params).substring(1) +
                "YOUR_SIGNATURE_SALT").toLowerCase();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), signature);

        apiRest apiRest = apiClient.getClient().create(apiRest.class);

        apiRest.getAllVideoPlaylist(requestBody, params).enqueue(new Callback<VideoPlayListResponse>() {
            @Override
            public void onResponse(Call<VideoPlayListResponse> call, Response<VideoPlayListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The view is dereferenced without a null check, unlike in
                    // CustomPlayerPresenter, so it must be non-null whenever a callback fires.
                    view.getAllPlayListData(response.body());
                } else {
                    // For HTTP errors or empty bodies, the view gets the HTTP reason phrase from
                    // response.message().
                    view.showErrorView(response.message());
                }
            }

            @Override
            public void onFailure(Call<VideoPlayListResponse> call, Throwable t) {
                view.showErrorView(t.getMessage());
            }
        });
    }

    public void registerDevice() {
        // The network work runs on a new plain thread because Android forbids network calls on the
        // main thread. Nothing is posted back to the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    // This query is both sent in the URL and used as the signed text. It uses the
                    // system locale's language, not the app language that getAllVideoPlaylist
                    // uses.
                    stringBuilder.append("mode=")
                            .append("registerDevice")
                            .append("&app_version=")
                            .append("1.5.65.92")
                            .append("&platform=")
                            .append(Params.PLATFORM_TYPE)
                            .append("&version_4k=")
                            .append(3)
                            .append("&languageName=")
                            .append(Locale.getDefault().getLanguage().toUpperCase())
                            .append("&time=")
                            .append(System.currentTimeMillis());
                    String sign_query = stringBuilder.toString();

                    JSONObject postJSONObject = new JSONObject();
                    try {
                        // If this put throws, the request still goes out with an empty JSON object
                        // as jsonData.
                        postJSONObject.put("device", DeviceData.toJSON());
                    } catch (JSONException e) {
                        Log.d("CheckDevice", e.getLocalizedMessage());
                    }

                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(apiClient.getBaseUrl() + "API.php?" + sign_query).openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);

                    String json = postJSONObject.toString();

                    StringBuilder requestPostBody = new StringBuilder();
                    // The body carries the JSON URL-encoded, but the signature hashes the raw JSON
                    // after the query and the salt. Both must therefore come from the same json
                    // string.
                    requestPostBody.append("jsonData=")
                            .append(URLEncoder.encode(json, "UTF-8"))
                            .append("&signature=")
                            .append(DeviceData.sha1Hash(sign_query + "YOUR_SIGNATURE_SALT" + json).toLowerCase());

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(httpURLConnection.getOutputStream());
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(bufferedOutputStream, "UTF-8"));
                    bufferedWriter.write(requestPostBody.toString());
                    bufferedWriter.flush();
                    // The body has to be fully written and closed before getResponseCode reads the
                    // reply.
                    bufferedWriter.close();
                    bufferedOutputStream.close();

                    if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("Invalid response code");
                    }

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                    // stringBuilder is cleared and reused to collect the response lines, which are
                    // joined without newlines.
                    stringBuilder.delete(0, stringBuilder.length());
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                    httpURLConnection.disconnect();

                    JSONObject responseJSONObject = new JSONObject(stringBuilder.toString());

                    // A missing status defaults to "error", so such a reply throws with
                    // error_message or with "Unknown error".
                    switch (responseJSONObject.optString("status", "error")) {
                        case "ok":
                            long deviceId = responseJSONObject.optLong("device_id", -1);
                            // An absent device_id becomes -1, and like any non-positive value it
                            // leaves the stored id unchanged.
                            if (deviceId > 0) DeviceData.setDeviceID(deviceId);
                            Log.d("Device data", responseJSONObject.toString());
                            break;
                        case "error":
                            throw new Exception(responseJSONObject.optString("error_message", "Unknown error"));
                        default:
                            throw new Exception("Unknown status: " + responseJSONObject.optString("status", "no status"));
                    }
                } catch (Exception e) {
                    // Every failure ends here and is only printed, whether it is an I/O error, a
                    // non-200 code or an error status. Callers get no signal.
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
