/*
 * Fetches a user's favorites with a signed request and returns the FavoritesResponse to a listener
 * that is tied weakly to either a Fragment or an Activity. The constructor chosen decides which
 * reference is set. getFavorites then checks that reference in each callback before calling the
 * listener. Unsuccessful responses and null bodies are dropped without any call.
 */
package xyz.fenveza.relaxation.ui.presenters;

import android.app.Activity;

import androidx.fragment.app.Fragment;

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
import xyz.fenveza.relaxation.entity.relax_app_model.favorites.FavoritesResponse;

public class FavoritesRequest {

    /**
     * Exactly one of these references is non-null per instance, since each constructor fills only
     * its own field and nothing else assigns them.
     */
    private WeakReference<Activity> weakActivity;
    private WeakReference<Fragment> weakFragment;
    private RequestListener<FavoritesResponse> requestListener;

    public FavoritesRequest(Fragment fragment, RequestListener listener) {
        this.weakFragment = new WeakReference<>(fragment);
        requestListener = listener;
    }

    public FavoritesRequest(Activity activity, RequestListener listener) {
        this.weakActivity = new WeakReference<>(activity);
        requestListener = listener;
    }

    public void getFavorites(String userId) {
        // Insertion order fixes the order of the signed string, so moving or adding a key changes
        // the signature.
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("mode", "favorites");
        params.put("app_version", "1.5.65.92");
        params.put("platform", Params.PLATFORM_TYPE);
        params.put("version_4k", 3);
        params.put("languageName", LocaleManager.getAppLang(MyApplication.getInstance()).toUpperCase());
        params.put("time", System.currentTimeMillis());
        params.put("device_id", DeviceData.getDeviceID());
        params.put("userID", userId);
        params.put("picture_width", "780");
        // The signature is the lowercase SHA-1 of the query string without its first character,
        // plus the salt. It is sent as a text/plain body alongside params.
        String signature = DeviceData.sha1Hash(DeviceData.getStringFromMapQuery(params).substring(1) +
                "YOUR_SIGNATURE_SALT").toLowerCase();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), signature);

        apiRest apiRest = apiClient.getClient().create(apiRest.class);

        apiRest.getFavorites(requestBody, params).enqueue(new Callback<FavoritesResponse>() {
            @Override
            public void onResponse(Call<FavoritesResponse> call, Response<FavoritesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The fragment and activity checks are separate ifs rather than else-if.
                    // Because only one reference is ever set, the listener is called at most once,
                    // and a fragment must still be added.
                    if (weakFragment != null && weakFragment.get() != null && weakFragment.get().isAdded()) {
                        requestListener.onResponse(response);
                    }
                    if (weakActivity != null && weakActivity.get() != null) {
                        requestListener.onResponse(response);
                    }
                }
            }


            @Override
            public void onFailure(Call<FavoritesResponse> call, Throwable t) {
                // Failures are forwarded while the fragment is still added or the activity exists.
                if (weakFragment != null && weakFragment.get() != null && weakFragment.get().isAdded()) {
                    requestListener.onFailure(t.getMessage());
                }
                // t.getMessage() may be null, and the listener receives it as is.
                if (weakActivity != null && weakActivity.get() != null) {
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
