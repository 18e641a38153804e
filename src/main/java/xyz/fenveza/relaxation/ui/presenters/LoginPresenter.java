/*
 * Sends a login request for an email, optionally with a name and store transactions, and reports
 * the server's answer to a LoginView. Each loginUser overload builds the common fields through
 * createParams, adds its own fields and hands the map to send. send signs the fields with a SHA-1
 * hash and enqueues the Retrofit call, and the view then hears back through loginSuccess or
 * loginError.
 */
package xyz.fenveza.relaxation.ui.presenters;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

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
import xyz.fenveza.relaxation.entity.relax_app_model.AppLoginResponse;
import xyz.fenveza.relaxation.ui.view.LoginView;

public class LoginPresenter {

    private LoginView view;

    public LoginPresenter(LoginView view) {
        this.view = view;
    }

    /**
     * Login by email alone: the server mails a confirmation link, and the answer's user carries
     * the hash_id to poll checkLogin with.
     */
    public void loginUser(String email) {
        Map<String, Object> params = createParams(email);
        send(params);
    }

    public void loginUser(String email, String name, String lastName) {
        Map<String, Object> params = createParams(email);
        params.put("name", name);
        params.put("last_name", lastName);
        send(params);
    }

    /**
     * The transactions of the store purchases go with the login, so the server records the
     * subscription they name.
     */
    public void loginUser(String email, String name, String lastName, JSONObject transactions) {
        Map<String, Object> params = createParams(email);
        params.put("name", name);
        params.put("last_name", lastName);
        // The transactions travel as JSON text in one field, so they are part of the signed string
        // like any other value.
        params.put("transactions", transactions.toString());
        send(params);
    }

    private Map<String, Object> createParams(String email) {
        // LinkedHashMap keeps insertion order, so the fields are iterated, and signed, in the
        // order they are put.
        Map<String, Object> params = new LinkedHashMap<>();

        params.put("mode", "login");
        params.put("app_version", "1.5.65.92");
        params.put("platform", Params.PLATFORM_TYPE);
        params.put("version_4k", 3);
        params.put("languageName", LocaleManager.getAppLang(MyApplication.getInstance()).toUpperCase());
        params.put("time", System.currentTimeMillis());
        params.put("device_id", DeviceData.getDeviceID());
        params.put("email", email);
        return params;
    }

    private void send(Map<String, Object> params) {
        // The signature is the lowercase SHA-1 of the map's query string minus its first
        // character, followed by the salt. It is computed from params as they stand, so every
        // field must be put before send is called.
        String signature = DeviceData.sha1Hash(DeviceData.getStringFromMapQuery(params).substring(1) +
                "YOUR_SIGNATURE_SALT").toLowerCase();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), signature);

        apiRest apiRest = apiClient.getClient().create(apiRest.class);

        // The signature goes as the plain-text body and the fields as the other argument of login;
        // enqueue runs the call asynchronously.
        apiRest.login(requestBody, params).enqueue(new Callback<AppLoginResponse>() {
            @Override
            public void onResponse(Call<AppLoginResponse> call, Response<AppLoginResponse> response) {
                // A non-2xx status or an empty body counts as an error, and the HTTP status
                // message is passed on.
                if (response.isSuccessful() && response.body() != null) {
                    view.loginSuccess(response.body());
                } else {
                    view.loginError(response.message());
                }
            }

            @Override
            public void onFailure(Call<AppLoginResponse> call, Throwable t) {
                view.loginError(t.getMessage());
            }
        });
    }
}
