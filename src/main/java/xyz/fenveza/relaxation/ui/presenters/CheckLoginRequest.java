/*
 * Performs a signed checkLogin call for a numeric user id and delivers the parsed CheckLogin
 * result to a listener, but only while the Activity given to the constructor has not been
 * collected. The parameter map, its signature and the Retrofit call are rebuilt on every
 * checkLogin invocation.
 */
package xyz.fenveza.relaxation.ui.presenters;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Utils.DeviceData;
import xyz.fenveza.relaxation.Utils.LocaleManager;
import xyz.fenveza.relaxation.api.Params;
import xyz.fenveza.relaxation.api.apiClient;
import xyz.fenveza.relaxation.api.apiRest;
import xyz.fenveza.relaxation.entity.relax_app_model.CheckLogin;

public class CheckLoginRequest {
    /**
     * Held weakly so that a pending request does not keep the Activity reachable. The field itself
     * is always non-null because the only constructor sets it, so the callbacks test only get().
     */
    private WeakReference<Activity> weakActivity;
    private RequestListener<CheckLogin> requestListener;

    public CheckLoginRequest(Activity activity, RequestListener checkLoginRequestListener) {
        weakActivity = new WeakReference<>(activity);
        requestListener = checkLoginRequestListener;
    }

    public void checkLogin(int userId) {
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("mode", "checkLogin");
        params.put("app_version", "1.5.65.92");
        params.put("platform", Params.PLATFORM_TYPE);
        params.put("version_4k", 3);
        params.put("languageName", LocaleManager.getAppLang(MyApplication.getInstance()).toUpperCase());
        params.put("time", System.currentTimeMillis());
        params.put("device_id", DeviceData.getDeviceID());
        // The int id is sent under the key hash_id. Because it is put before picture_width, it
        // sits in that position within the signed string.
        params.put("hash_id", userId);
        params.put("picture_width", "780");

        String signature = DeviceData.sha1Hash(DeviceData.getStringFromMapQuery(params).substring(1) +
                "YOUR_SIGNATURE_SALT").toLowerCase();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), signature);

        apiRest apiRest = apiClient.getClient().create(apiRest.class);

        apiRest.checkLogin(requestBody, params).enqueue(new Callback<CheckLogin>() {
            @Override
            public void onResponse(Call<CheckLogin> call, Response<CheckLogin> response) {
                // Unsuccessful responses and null bodies reach neither listener method, so the
                // caller hears nothing in that case.
                if (response.isSuccessful() && response.body() != null) {
                    if (weakActivity.get() != null) {
                        requestListener.onResponse(response);
                    }
                }
            }

            @Override
            public void onFailure(Call<CheckLogin> call, Throwable t) {
                // Network and parsing failures pass on only the throwable's message, which may be
                // null.
                if (weakActivity.get() != null) {
                    requestListener.onFailure(t.getMessage());
                }
            }
        });
    }

    public interface RequestListener<T> {

        void onResponse(Response<T> response);

        void onFailure(String errorMsg);
    }
}
