/*
 * Builds and caches the Retrofit client with a Gson converter, and logs response codes. The client
 * is rebuilt only when the base URL returned by getBaseUrl changes.
 */
package xyz.fenveza.relaxation.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class apiClient {

    private static final String DEFAULT_URL = "https://api.example/vimeo/";
    private static Retrofit retrofit;

    /**
     * The server address: the system property api.url, or the app's own server.
     */
    public static String getBaseUrl() {
        return System.getProperty("api.url", DEFAULT_URL);
    }

    /**
     * Callbacks run on the main thread, so they may touch views.
     */
    public static Retrofit getClient() {
        // The check compares the full URL text, so a change to the api.url property takes effect
        // on the next call.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(getBaseUrl())) {
            // Posting to a main-looper Handler is what moves Retrofit callbacks onto the main
            // thread.
            Handler main = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(main::post)
                    .build();
        }
        return retrofit;
    }

    public static void FormatData(Activity activity, Response<?> response) {
        // Logs at debug level as "ActivityName: 200 OK", or just "200 OK" when activity is null.
        Log.d("apiClient", (activity == null ? "" : activity.getLocalClassName() + ": ")
                + response.code() + " " + response.message());
    }
}
