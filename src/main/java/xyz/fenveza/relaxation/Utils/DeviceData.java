/*
 * Static helpers for describing the device to the server. They store the server-given device id in
 * preferences, hash text with SHA-1 into hex, build a query string from a map, and report the
 * hardware and locale as JSON. The id helpers reach preferences through MyApplication.getInstance,
 * so they need the application to have been created.
 */
package xyz.fenveza.relaxation.Utils;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Provider.PrefManager;

public class DeviceData {

    private static final String DEVICE_ID = "DEVICE_ID";

    /**
     * The id the server gave this device, or -1 while it is not registered.
     */
    public static long getDeviceID() {
        String id = new PrefManager(MyApplication.getInstance()).getString(DEVICE_ID);
        // The id is stored as decimal text, and empty means it was never set. For example,
        // setDeviceID(42) stores "42", which reads back as 42L.
        return id.isEmpty() ? -1 : Long.parseLong(id);
    }

    public static void setDeviceID(long deviceId) {
        new PrefManager(MyApplication.getInstance()).setString(DEVICE_ID, String.valueOf(deviceId));
    }

    public static String sha1Hash(String text) {
        try {
            // The UTF-8 bytes are hashed, so the same text gives the same digest whatever the
            // device's default charset.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" gives two lowercase hex digits per byte, zero-padded, and prints a
                // negative byte such as -1 as ff. The 20-byte digest therefore becomes 40
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives "&key=value" for each entry in the map's order; callers drop the first character.
     */
    public static String getStringFromMapQuery(Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Each value is appended through its toString. For example, {a=1, b=x} gives
            // "&a=1&b=x".
            query.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return query.toString();
    }

    public static JSONObject toJSON() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("os_version", Build.VERSION.RELEASE);
        // sdk is the numeric API level. The other fields are strings.
        device.put("sdk", Build.VERSION.SDK_INT);
        device.put("language", Locale.getDefault().getLanguage());
        return device;
    }
}
