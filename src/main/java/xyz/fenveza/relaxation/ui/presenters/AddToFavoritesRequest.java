/*
 * Sends a signed addToFavorites call for a user and a video, then hands the outcome to a
 * RequestListener only while the screen that started it is still alive. The caller builds the
 * object from either an Activity or a Fragment and then calls setFavorites. The Retrofit callback
 * checks the weak reference that constructor filled before it invokes the listener. Error
 * responses are sent down the same failure path as network errors.
 */
package xyz.fenveza.relaxation.ui.presenters;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Utils.DeviceData;
import xyz.fenveza.relaxation.Utils.LocaleManager;
import xyz.fenveza.relaxation.api.Params;
import xyz.fenveza.relaxation.api.apiClient;
import xyz.fenveza.relaxation.api.apiRest;

public class AddToFavoritesRequest {

    /**
     * Only one of the two weak references is set, depending on which constructor ran. The other
     * stays null, which is why every callback check tests for null first.
     */
    private WeakReference<Activity> weakActivity;
    private WeakReference<Fragment> weakFragment;
    private RequestListener<ResponseBody> requestListener;

    public AddToFavoritesRequest(Activity activity, RequestListener listener) {
        this.weakActivity = new WeakReference<>(activity);
        requestListener = listener;
    }

    public AddToFavoritesRequest(Fragment fragment, RequestListener listener) {
        this.weakFragment = new WeakReference<>(fragment);
        requestListener = listener;
    }

    public void setFavorites(String userId, String videoId) {

        // LinkedHashMap keeps insertion order, so the signed query string lists the keys exactly
        // in the order they are put here. Reordering or inserting a put changes the signature.
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("mode", "addToFavorites");
        params.put("app_version", "1.5.65.92");
        params.put("platform", Params.PLATFORM_TYPE);
        params.put("version_4k", 3);
        params.put("languageName", LocaleManager.getAppLang(MyApplication.getInstance()).toUpperCase());
        params.put("time", System.currentTimeMillis());
        params.put("device_id", DeviceData.getDeviceID());
        params.put("picture_width", "780");
        params.put("videoID", videoId);
        params.put("userID", userId);

        // The signature is the lowercase SHA-1 of the query string without its first character,
        // followed by the salt. It travels as the plain-text body, while params are passed to
        // addToFavorites separately.
        String signature = DeviceData.sha1Hash(DeviceData.getStringFromMapQuery(params).substring(1) +
                "YOUR_SIGNATURE_SALT").toLowerCase();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), signature);

        apiRest apiRest = apiClient.getClient().create(apiRest.class);

        apiRest.addToFavorites(requestBody, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Unsuccessful responses and null bodies go to onFailure.
                if (response.isSuccessful() && response.body() != null) {
                    // The Activity is checked first. For a fragment, the listener runs only if the
                    // fragment is still added, so a detached fragment gets no callback.
                    if (weakActivity != null && weakActivity.get() != null) {
                        requestListener.onResponse(response);
                    } else if (weakFragment != null && weakFragment.get() != null && weakFragment.get().isAdded()) {
                        requestListener.onResponse(response);
                    }
                } else {
                    // Wrapping the response in HttpException sends HTTP errors and empty bodies
                    // through the same liveness checks. The listener then receives that
                    // exception's message, such as "HTTP 404 Not Found".
                    onFailure(call, new HttpException(response));
                }
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (weakActivity != null && weakActivity.get() != null) {
                    requestListener.onFailure(t.getMessage());
                } else if (weakFragment != null && weakFragment.get() != null && weakFragment.get().isAdded()) {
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
