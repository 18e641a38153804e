/*
 * Reports a player event to the server, using the caller-supplied action as the request mode, and
 * passes whatever body comes back to the CustomPlayerView. Each call builds and signs its own
 * parameter map. The presenter holds only the view.
 */
package xyz.fenveza.relaxation.ui.presenters;

import android.util.Log;

import com.google.gson.Gson;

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
import xyz.fenveza.relaxation.entity.relax_app_model.VideoLogResponse;
import xyz.fenveza.relaxation.ui.view.CustomPlayerView;

public class CustomPlayerPresenter {

    private CustomPlayerView view;

    public CustomPlayerPresenter(CustomPlayerView view) {
        this.view = view;
    }

    public void startOrStopVideoRequests(String action, int videoId, long videoTime, long videoSize) {
        Log.d("PLAY", "Action= " + action);
        Map<String, Object> params = new LinkedHashMap<>();

        // The mode is whatever action string the caller passes, so this one method serves every
        // player event type.
        params.put("mode", action);
        params.put("app_version", "1.5.65.92");
        params.put("platform", Params.PLATFORM_TYPE);
        params.put("version_4k", 3);
        params.put("languageName", LocaleManager.getAppLang(MyApplication.getInstance()).toUpperCase());
        params.put("device_id", DeviceData.getDeviceID());
        params.put("video_id", videoId + "");
        // videoTime is divided by 100 as a float before it becomes a string, so 12345 is sent as
        // "123.45".
        params.put("time", videoTime / 100.0f + "");
        params.put("resolution", videoSize + "");
        // userID is included, and therefore signed, only when a user is logged in.
        if (MyApplication.getInstance().getCurrentUser() != null) {
            params.put("userID", "" + MyApplication.getInstance().getCurrentUser().getId());
        }
        // Logs the complete parameter map as JSON before signing.
        Log.e("TAG", "SomeText: "+ new Gson().toJson(params));
        String signature = DeviceData.sha1Hash(DeviceData.getStringFromMapQuery(params).substring(1) +
                "YOUR_SIGNATURE_SALT").toLowerCase();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), signature);

        apiRest apiRest = apiClient.getClient().create(apiRest.class);

        apiRest.startOrStopVideoRequests(requestBody, params).enqueue(new Callback<VideoLogResponse>() {
            @Override
            public void onResponse(Call<VideoLogResponse> call, Response<VideoLogResponse> response) {
                if (view != null) {
                    // The body is forwarded even for unsuccessful responses, so the view may
                    // receive null.
                    view.onResponse(response.body());
                }

            }

            @Override
            public void onFailure(Call<VideoLogResponse> call, Throwable t) {
            }
        });
    }
}
