/*
 * Runs the sign-in screen, where a user signs in with a Google account or, when the launching
 * intent sets WITH_EMAIL, by typing into the phone-number field. LoginPresenter reports back
 * through loginSuccess or loginError. Google results arrive in onActivityResult and go to
 * getResultGoogle, which fills the g* fields and photo and calls the presenter. The typed path
 * sets isEmailRegister, so loginSuccess first polls CheckLoginRequest until the server confirms,
 * then logs in again by email. A completed login stores the user, registers the device through
 * updateToken, and either finishes or, for an unpaid user with the BILLING extra, opens
 * GooglePlayBillingActivity first.
 */
package xyz.fenveza.relaxation.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Provider.PrefManager;
import xyz.fenveza.relaxation.R;
import xyz.fenveza.relaxation.Utils.LocaleManager;
import xyz.fenveza.relaxation.Utils.Util;
import xyz.fenveza.relaxation.api.apiClient;
import xyz.fenveza.relaxation.api.apiRest;
import xyz.fenveza.relaxation.entity.relax_app_model.AppLoginResponse;
import xyz.fenveza.relaxation.entity.relax_app_model.CheckLogin;
import xyz.fenveza.relaxation.entity.relax_app_model.User;
import xyz.fenveza.relaxation.purchase.GooglePlayBillingActivity;
import xyz.fenveza.relaxation.ui.presenters.CheckLoginRequest;
import xyz.fenveza.relaxation.ui.presenters.LoginPresenter;
import xyz.fenveza.relaxation.ui.view.LoginView;
import xyz.fenveza.relaxation.ui.views.OtpEditText;

/**
 * Implements LoginView so that LoginPresenter can call loginSuccess and loginError back on this
 * activity.
 */
public class LoginActivity extends AppCompatActivity implements LoginView {

    private static final String TAG = "LoginActivity";
    /**
     * Request codes that onActivityResult uses to tell a Google sign-in result from a billing
     * result; they only need to differ from each other.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_BILLING = 9002;

    //phone number & otp edittext
    private OtpEditText otp_edit_text_login_activity;
    private EditText edit_text_phone_number_login_acitivty, edit_text_name_login_acitivty;
    private RelativeLayout relative_layout_confirm_phone_number, relative_layout_confirm_full_name;
    private LinearLayout linear_layout_phone_input_login_activity, linear_layout_buttons_login_activity, linear_layout_name_input_login_activity, linear_layout_otp_confirm_login_activity;
    private CountryCodePicker countryCodePicker;
    /**
     * Boolean intent extra read in initView; true shows the phone login entry, while a missing
     * extra defaults to false and hides it.
     */
    public static final String WITH_EMAIL = "with_email";
    String VerificationCode = "";
    private String phoneNum = "";
    private PrefManager prf;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Filled by getResultGoogle and read later by updateToken and loginSuccess; they stay null
     * until a Google sign-in succeeds.
     */
    private String gEmail, gName, gLastName, gToken, photo;
    private RelativeLayout relative_layout_confirm_top_login_activity, relative_layout_google_login, relative_layout_phone_login;
    private SignInButton sign_in_button_google;
    private LoginButton sign_in_button_facebook;
    private TextView text_view_skip_login;
    private EditText editText;

    private ProgressDialog register_progress;
    private EditText edit_text_otp_1, edit_text_otp_2, edit_text_otp_3, edit_text_otp_4, edit_text_otp_5, edit_text_otp_6;
    private String username_email;

    LoginPresenter loginPresenter;
    private CallbackManager callbackManager;
    /**
     * Set by loginWithPhone and cleared once checkLogin sees a confirmed login; it selects which
     * branch loginSuccess takes.
     */
    private boolean isEmailRegister;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the chosen locale before any view is inflated, so resources
        // resolve in that language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The presenter is created before the click listeners exist, because loginWithPhone and
        // getResultGoogle call it directly.
        loginPresenter = new LoginPresenter(this);
        prf = new PrefManager(getApplicationContext());
        // A stored "LOGGED" value of "TRUE" opens HomeActivity and finishes this screen; finish()
        // does not end this method, so the setup below still runs.
        if (prf.getString("LOGGED").equals("TRUE")) {
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();
        }
        initView();
        initAction();

        // mGoogleSignInClient is only built here when the Play services check passes; without it
        // signIn() only says so.
        if (Util.checkPlayServices(this))
            GoogleSignIn();

    }

    public void initView() {
        edit_text_name_login_acitivty = findViewById(R.id.edit_text_name_login_acitivty);
        edit_text_phone_number_login_acitivty =findViewById(R.id.edit_text_phone_number_login_acitivty);
        otp_edit_text_login_activity = findViewById(R.id.otp_edit_text_login_activity);

        relative_layout_confirm_top_login_activity = findViewById(R.id.relative_layout_confirm_top_login_activity);
        relative_layout_google_login = findViewById(R.id.relative_layout_google_login);
        sign_in_button_google = findViewById(R.id.sign_in_button_google);

        sign_in_button_facebook = findViewById(R.id.sign_in_button_facebook);

        relative_layout_phone_login = findViewById(R.id.relative_layout_phone_login);
        relative_layout_confirm_phone_number = findViewById(R.id.relative_layout_confirm_phone_number);

        linear_layout_buttons_login_activity = findViewById(R.id.linear_layout_buttons_login_activity);
        linear_layout_otp_confirm_login_activity = findViewById(R.id.linear_layout_otp_confirm_login_activity);
        linear_layout_phone_input_login_activity = findViewById(R.id.linear_layout_phone_input_login_activity);
        linear_layout_name_input_login_activity = findViewById(R.id.linear_layout_name_input_login_activity);
        relative_layout_confirm_full_name = findViewById(R.id.relative_layout_confirm_full_name);
        countryCodePicker = findViewById(R.id.CountryCodePicker);

        boolean withEmail = getIntent().getBooleanExtra(WITH_EMAIL, false);
        relative_layout_phone_login.setVisibility(withEmail ? View.VISIBLE : View.GONE);
    }


    public void initAction() {

        // Only checks the length of the name: "Al" (2 characters) shows the error, while "Ali" (3)
        // passes and nothing further happens; the token returned by getToken is not used.
        relative_layout_confirm_full_name.setOnClickListener(view -> {
            FirebaseInstanceId.getInstance().getToken();
            if (edit_text_name_login_acitivty.getText().toString().length() < 3) {
                Toasty.error(getApplicationContext(), "This name very shot ", Toast.LENGTH_LONG).show();
            }
        });

        // Opens a system chooser listing apps in the email category, built from a main-action
        // intent with that category.
        relative_layout_confirm_top_login_activity.setOnClickListener(view -> {
            Intent emailIntent = new Intent(Intent.ACTION_MAIN);
            emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL);
            //use a chooser so that the user can pick an email client.
            emailIntent = Intent.createChooser(emailIntent, getString(R.string.chose_email_client));
            startActivity(emailIntent);
        });

        // Hides the sign-in buttons and shows the phone input in their place; confirming that
        // input runs loginWithPhone.
        relative_layout_phone_login.setOnClickListener(view -> {
            linear_layout_buttons_login_activity.setVisibility(View.GONE);
            linear_layout_phone_input_login_activity.setVisibility(View.VISIBLE);
        });

        relative_layout_confirm_phone_number.setOnClickListener(view -> {
            loginWithPhone();
        });

        // The layout row and the Google button both start the same signIn flow.
        relative_layout_google_login.setOnClickListener(view -> signIn());

        sign_in_button_google.setOnClickListener(view -> signIn());
    }

    /**
     * The flag is set before the presenter call so that the later loginSuccess takes the
     * checkLogin branch. The view then switches from the phone input to the OTP panel and requests
     * focus on the panel one second later, after it has been made visible.
     */
    private void loginWithPhone() {
        isEmailRegister = true;
        loginPresenter.loginUser(edit_text_phone_number_login_acitivty.getText().toString());
        edit_text_phone_number_login_acitivty.clearFocus();
        linear_layout_phone_input_login_activity.setVisibility(View.GONE);
        linear_layout_otp_confirm_login_activity.setVisibility(View.VISIBLE);
        linear_layout_otp_confirm_login_activity.postDelayed(() -> linear_layout_otp_confirm_login_activity.requestFocus(), 1000);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from both request codes are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == RC_SIGN_IN) {
                // getSignedInAccountFromIntent returns an already completed task; getResultGoogle
                // reads it with getResult.
                Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
                getResultGoogle(result);
            } else if (requestCode == RC_BILLING) {
                // A successful billing result passes RESULT_OK on to the caller and closes this
                // screen; any other billing result leaves it open.
                setResult(resultCode);
                finish();
            }
        }
    }


    /**
     * Builds the client with the default sign-in options plus the email scope. No ID token is
     * requested here, and updateToken sends an empty string when gToken is null.
     */
    public void GoogleSignIn() {

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

    }

    /**
     * Creates callbackManager before registering the callback that uses it. On success, an
     * asynchronous Graph "me" request asks for the listed fields; cancel and error both show the
     * same message and close the activity through set.
     */
    public void FacebookSignIn() {


        callbackManager = CallbackManager.Factory.create();

        sign_in_button_facebook.registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,link,email,picture.type(large)");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {

                        set(LoginActivity.this, "Operation has been cancelled ! ");

                    }

                    @Override
                    public void onError(FacebookException error) {

                        set(LoginActivity.this, "Operation has been cancelled ! ");

                    }
                });


    }


    private void signIn() {
        if (mGoogleSignInClient == null) {
            Toasty.error(this, "Google Play services are not available").show();
            return;
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    /**
     * getResult(ApiException.class) throws ApiException when the sign-in failed, so every failure
     * falls through to the toast in the catch block.
     */
    private void getResultGoogle(Task<GoogleSignInAccount> completedTask) {
        try {
            Log.d(TAG, "handleSignInResult:" + completedTask.getResult(ApiException.class).isExpired());
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);

            // A fixed default image URL is used unless the account supplies its own photo; it is
            // later saved as IMAGE_USER.
            photo = "https://lh3.googleusercontent.com/-XdUIqdMkCWA/AAAAAAAAAAI/AAAAAAAAAAA/4252rscbv5M/photo.jpg";
            if (acct.getPhotoUrl() != null)
                photo = acct.getPhotoUrl().toString();

            gEmail = acct.getEmail();
            gName = acct.getDisplayName();
            gLastName = acct.getFamilyName();
            gToken = acct.getIdToken();

            // The presenter is called only on API 22 or higher; below that the account fields are
            // stored but no login is sent. Posting to a Handler defers the call to the main looper
            // until after this method returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                new Handler().post(() -> loginPresenter.loginUser(gEmail, gName, gLastName));
            }

        } catch (ApiException e) {
            Toasty.error(this, "SignIn failed. Try clear data " + e.getMessage()).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the error as a long toast and finishes whichever activity is passed in, not
     * necessarily this one.
     */
    public static void set(Activity activity, String error) {

        Toasty.error(activity, error, Toast.LENGTH_LONG).show();
        activity.finish();
    }

    /**
     * Shows a progress dialog and posts the device details to registerDevice: OS, Firebase
     * instance id, screen width in pixels, SDK level, Google email, name and token. For example, a
     * 1080-pixel-wide screen on API 29 sends ss "1080" and api "29".
     */
    public void updateToken() {
        register_progress = ProgressDialog.show(this, null, getResources().getString(R.string.operation_progress), true);

        apiRest api = apiClient.getClient().create(apiRest.class);

        Map<String, String> param = new HashMap<>();
        param.put("OS", "android");
        param.put("regID", FirebaseInstanceId.getInstance().getId());
        param.put("ss", String.valueOf(getResources().getDisplayMetrics().widthPixels));
        param.put("api", String.valueOf(Build.VERSION.SDK_INT));
        param.put("userData", gEmail);
        param.put("name", gName);
        param.put("token", gToken == null ? "" : gToken);

        Call<ResponseBody> serviceResponseCall = api.registerDevice(param);

        serviceResponseCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful HTTP response shows the success toast; an unsuccessful status
                // shows nothing here.
                if (response.isSuccessful()) {
                    Toasty.success(getApplicationContext(), "Register success !", Toast.LENGTH_SHORT, true).show();
                    register_progress.dismiss();
                    // With BILLING, loginSuccess finishes this screen or waits for the billing result.
                    if (!getIntent().getBooleanExtra("BILLING", false)) finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The progress dialog is dismissed on a network failure as well, and the activity
                // stays open.
                register_progress.dismiss();
                Toasty.error(getApplicationContext(), "Register failed", Toast.LENGTH_SHORT).show();

            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back navigation plays the reverse slide animations; the toolbar home item below does the
        // same.
        overridePendingTransition(R.anim.slide_down_reverse, R.anim.slide_up_reverse);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_down_reverse, R.anim.slide_up_reverse);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A typed-login response only starts the confirmation poll. Otherwise, device registration
     * starts before the user is checked, and a null user stops the method after that request has
     * already been sent.
     */
    @Override
    public void loginSuccess(AppLoginResponse response) {
        if (isEmailRegister && response!=null) {
            checkLogin(response.getUser());
            return;
        }
        updateToken();
        // This local PrefManager shadows the field of the same name; both are built from the
        // application context.
        PrefManager prf = new PrefManager(getApplicationContext());
        User user = response.getUser();
        if (user == null) return;
        User.storeUser(prf, user);
        MyApplication.getInstance().setUser(user);
        // Maps the server's uhd flag to the stored video-quality preference: uhd 0 stores 1, and
        // any other value, for example 1, stores 0.
        prf.setInt("pref_quality_video", response.getUser().getUhd() == 0 ? 1 : 0);
        prf.setString("IMAGE_USER", photo);

        // RESULT_OK is set before the billing branch, so the caller receives it even if the screen
        // is closed without completing billing.
        setResult(RESULT_OK);

        Toasty.success(getApplicationContext(), "Login success", Toast.LENGTH_SHORT, true).show();

        if (register_progress != null && register_progress.isShowing())
            register_progress.dismiss();

        // getPaid() equal to 0 means an unpaid user; that user goes to billing only when the
        // caller passed BILLING, and all others finish here.
        if (getIntent().getBooleanExtra("BILLING", false) && response.getUser().getPaid() == 0) {
            startActivityForResult(new Intent(LoginActivity.this, GooglePlayBillingActivity.class), RC_BILLING);
        } else {
            finish();
        }
    }

    /**
     * Polls the server with the user's hash id. Each unconfirmed response immediately sends
     * another request, with no delay or limit, and only onFailure ends the loop without logging
     * in.
     */
    private void checkLogin(User user) {
        new CheckLoginRequest(LoginActivity.this, new CheckLoginRequest.RequestListener<CheckLogin>() {

            @Override
            public void onResponse(Response<CheckLogin> response) {
                // ask again until the server reports the login as confirmed
                if (response.body() == null || response.body().getLogged() != 1) {
                    checkLogin(user);
                    return;
                }
                // The flag is cleared before loginUser so that the resulting loginSuccess stores
                // the user instead of starting another poll.
                isEmailRegister = false;
                Toast.makeText(LoginActivity.this, "Login Success", Toast.LENGTH_SHORT).show();
                loginPresenter.loginUser(user.getEmail(), "", "");
                // Records in preferences that this account signed in through the typed-entry path.
                prf.setBoolean(PrefManager.IS_EMAIL_REGISTER, true);
            }

            @Override
            public void onFailure(String errorMsg) {
                Toast.makeText(LoginActivity.this, "Check mail", Toast.LENGTH_SHORT).show();
            }

        }).checkLogin(user.getHashId());
    }

    /**
     * Ignores msg and shows a fixed cancellation text; the progress dialog is dismissed only if
     * updateToken left it showing.
     */
    @Override
    public void loginError(String msg) {

        Toasty.error(getApplicationContext(), "Operation has been cancelled ! ", Toast.LENGTH_SHORT, true).show();
        if (register_progress != null && register_progress.isShowing())
            register_progress.dismiss();

    }
}
