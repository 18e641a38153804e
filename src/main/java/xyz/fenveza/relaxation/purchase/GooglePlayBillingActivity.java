/*
 * Shows a subscription screen and picks one of three views from the current user's paid flag,
 * payment platform and subscription status: an active-subscription summary, a status panel for
 * held or other-platform subscriptions, or a list of Google Play offers. For the offers view it
 * connects a BillingClient, checks for existing subscriptions, and then either fills four offer
 * rows from queried SKU details or sends the existing purchases to the login presenter as a
 * transactions JSON. New purchases go from onPurchasesUpdated to handlePurchase, which
 * acknowledges them or logs the user in again. loginSuccess stores the returned user and then
 * shows the paid view or finishes with RESULT_OK. If nobody is logged in when an offer is tapped,
 * LoginActivity runs first and the chosen offer index is replayed in onActivityResult.
 */
package xyz.fenveza.relaxation.purchase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Provider.PrefManager;
import xyz.fenveza.relaxation.R;
import xyz.fenveza.relaxation.Utils.LocaleManager;
import xyz.fenveza.relaxation.Utils.Util;
import xyz.fenveza.relaxation.entity.relax_app_model.AppLoginResponse;
import xyz.fenveza.relaxation.entity.relax_app_model.User;
import xyz.fenveza.relaxation.ui.activities.LoginActivity;
import xyz.fenveza.relaxation.ui.presenters.LoginPresenter;
import xyz.fenveza.relaxation.ui.view.LoginView;

public class GooglePlayBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener, LoginView {

    private static final int RQ_CODE_LOGIN = 100;
    /**
     * The toast is shown before the response code is checked, so it appears on every result. On OK
     * the cached subscriptions are queried again: if there are none, the offers are reloaded;
     * otherwise the stored email and name fields plus the transactions JSON go to the presenter,
     * and its reply arrives in loginSuccess.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Toast.makeText(GooglePlayBillingActivity.this, "Subscription in Progress", Toast.LENGTH_LONG).show();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                final Purchase.PurchasesResult r = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (r == null || r.getPurchasesList().isEmpty()) {
                    getSubscription();
                } else {
                    loginPresenter.loginUser(prf.getString("USER_EMAIL"), prf.getString("NAME_USER"), prf.getString("USERN_USER"), createTrans(r));
                }
            }

        }
    };
    private LinearLayout first_purchase;
    private LinearLayout second_purchase;
    private LinearLayout third_purchase;
    private LinearLayout fourth_purchase;
    private PrefManager prf;
    private BillingClient billingClient;
    private LoginPresenter loginPresenter;
    /**
     * Set only in setUpBillingClient when existing purchases are found at connect time. It lets
     * loginSuccess fall back to showing the offers if the server still reports the user as unpaid,
     * and it is cleared after that fallback.
     */
    private boolean isCheckPurchasing;
    private View progressBar;
    /**
     * Offer position (0 to 3) remembered while LoginActivity is open; -1 means no offer is
     * waiting.
     */
    private int checkedIndex = -1;
    private View contentPurchase;
    /**
     * Toggles the on-hold button between opening the Play subscriptions page and verifying through
     * a fresh login.
     */
    private boolean isFixStarted;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so every resource lookup in this screen uses the locale chosen by
        // LocaleManager.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        // The same formatted text goes into both condition views, with "Play Market" filling both
        // placeholders.
        String text = getString(R.string.description_condition, "Play Market", "Play Market");
        ((TextView) findViewById(R.id.text_condition)).setText(text);
        ((TextView) findViewById(R.id.text_agree1)).setText(text);

        prf = new PrefManager(getApplicationContext());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.subscribe));
        setSupportActionBar(toolbar);
        // Set again because setSupportActionBar installs a new action bar from the toolbar; the
        // check at the top applies only to the theme's bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();

        loginPresenter = new LoginPresenter(this);

        boolean showPaidEmail = prf.getBooleanFalse(PrefManager.IS_EMAIL_REGISTER);
        // Checked in order. Any positive paid value, or a GooglePlay subscription with a valid
        // status, shows the summary. Next, the email-registered flag or a non-empty platform other
        // than GooglePlay shows the status panel. The third branch only catches a nonzero paid
        // value that the first branch did not take, which means a negative one.
        if (MyApplication.getInstance().getCurrentUser() != null && (MyApplication.getInstance().getCurrentUser().getPaid() > 0 || "GooglePlay".equals(MyApplication.getInstance().getCurrentUser().getPlatformPay()) && MyApplication.getInstance().getCurrentUser().hasValidSubsStatus())) {
            showPaidInfo();
        } else if (showPaidEmail || MyApplication.getInstance().getCurrentUser() != null && !TextUtils.isEmpty(MyApplication.getInstance().getCurrentUser().getPlatformPay()) && !"GooglePlay".equals(MyApplication.getInstance().getCurrentUser().getPlatformPay())) {
            showPaidEmailInfo();
        } else if (MyApplication.getInstance().getCurrentUser() != null && MyApplication.getInstance().getCurrentUser().getPaid() != 0) {
            showPaidInfo();
        } else {
            // Offers stay hidden and the progress view stays visible until the SKU query in
            // getSubscription returns.
            contentPurchase.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            setUpBillingClient();
            initClickListeners();
            findViewById(R.id.dialog_content).setVisibility(View.VISIBLE);
            findViewById(R.id.content_subs).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the purchase dialog and the agreement texts, then fills the status panel in one of
     * three ways based on the subscription status: ON_HOLD, RECOVERED, or anything else, which is
     * treated as inactive.
     */
    private void showPaidEmailInfo() {
        findViewById(R.id.dialog_content).setVisibility(View.GONE);
        findViewById(R.id.text_agree1).setVisibility(View.GONE);
        findViewById(R.id.text_agree2).setVisibility(View.GONE);

        findViewById(R.id.content_subs).setVisibility(View.VISIBLE);
        if ("ON_HOLD".equals(MyApplication.getInstance().getCurrentUser().getSubsStatus())) {
            findViewById(R.id.text_subs_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_subs_name)).setText(Html.fromHtml(getString(R.string.subs_status, getString(R.string.subs_on_hold))));
            ((TextView) findViewById(R.id.text_subs_date)).setText(R.string.subs_hold);
            findViewById(R.id.text_subs_platform).setVisibility(View.GONE);
            findViewById(R.id.button_subs).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.button_subs)).setText(R.string.fix_now);
            // The first tap opens the Play subscriptions page and relabels the button as verify.
            // The second tap logs in again with the email and empty name fields so that
            // loginSuccess can refresh the user, then resets the label and the flag.
            findViewById(R.id.button_subs).setOnClickListener(view1 -> {
                if (isFixStarted) {
                    ((Button) findViewById(R.id.button_subs)).setText(R.string.fix_now);
                    loginPresenter.loginUser(MyApplication.getInstance().getCurrentUser().getEmail(), "", "");
                    isFixStarted = false;
                } else {
                    ((Button) findViewById(R.id.button_subs)).setText(R.string.verify_subscription);
                    openGPlaySubs();
                    isFixStarted = true;
                }
            });
        } else if ("RECOVERED".equals(MyApplication.getInstance().getCurrentUser().getSubsStatus())) {
            findViewById(R.id.text_subs_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_subs_name)).setText(Html.fromHtml(getString(R.string.subs_status, "RECOVERED")));
            ((TextView) findViewById(R.id.text_subs_date)).setText(R.string.subs_status_recovered);
            findViewById(R.id.text_subs_platform).setVisibility(View.GONE);
            findViewById(R.id.button_subs).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.button_subs)).setText(android.R.string.ok);
            findViewById(R.id.button_subs).setOnClickListener(view1 -> {
                finish();
            });
        } else {
            findViewById(R.id.text_subs_name).setVisibility(View.VISIBLE);
            String text = getString(R.string.subs_status, getString(R.string.subs_inactive));
            // The platform suffix is added only when a platform is set and it is not GooglePlay.
            if (!"GooglePlay".equals(MyApplication.getInstance().getCurrentUser().getPlatformPay()) && MyApplication.getInstance().getCurrentUser().getPlatformPay() != null) {
                text += getString(R.string.subs_platform, MyApplication.getInstance().getCurrentUser().getPlatformPay());
            }
            ((TextView) findViewById(R.id.text_subs_name)).setText(Html.fromHtml(text));
            findViewById(R.id.text_subs_platform).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.text_subs_date)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) findViewById(R.id.text_subs_date)).setText(R.string.subscription_on_site);
        }
    }

    /**
     * Builds the SKU from the licence period plus "_uhd" or "_hd". For example, period "month"
     * with uhd 1 gives "&sku=month_uhd", which has 14 characters and is kept. An empty period
     * gives "&sku=_hd", which has 8 characters, so the parameter is dropped and the page opens
     * without a SKU.
     */
    private void openGPlaySubs() {
        String sku = MyApplication.getInstance().getCurrentUser().getLicencePeriod();
        int uhd = MyApplication.getInstance().getCurrentUser().getUhd();
        sku += uhd > 0 ? "_uhd" : "_hd";
        sku = "&sku=" + sku;
        sku = sku.length() < 10 ? "" : sku;

        String url = "https://play.google.com/store/account/subscriptions?package=" + getPackageName() + sku;
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // Opens the Play account page in a Custom Tab, so the user returns to this screen
        // afterwards.
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    private void showPaidInfo() {
        // A GooglePlay subscription that is on hold is sent to the status panel so its fix button
        // is offered instead of the active summary.
        if (MyApplication.getInstance().getCurrentUser() != null
            && "GooglePlay".equals(MyApplication.getInstance().getCurrentUser().getPlatformPay())
            && "ON_HOLD".equals(MyApplication.getInstance().getCurrentUser().getSubsStatus())) {
            showPaidEmailInfo();
            return;
        }

        findViewById(R.id.content_subs).setVisibility(View.VISIBLE);
        findViewById(R.id.dialog_content).setVisibility(View.GONE);

        // The text is HTML because it is rendered through Html.fromHtml; the appended "<br><br>"
        // separates the status line from the name.
        String text = getString(R.string.subs_active_name, Util.getSubsType(MyApplication.getInstance().getCurrentUser().getUhd()), Util.getSubsPeriodName(this, MyApplication.getInstance().getCurrentUser().getLicencePeriod()));
        if (!"GooglePlay".equals(MyApplication.getInstance().getCurrentUser().getPlatformPay()) && MyApplication.getInstance().getCurrentUser().getPlatformPay() != null) {
            text += getString(R.string.subs_platform, MyApplication.getInstance().getCurrentUser().getPlatformPay());
        } else {
            text += getString(R.string.subs_active_name_full);
            if (!TextUtils.isEmpty(MyApplication.getInstance().getCurrentUser().getSubsStatus())) {
                text += "<br><br>" + getString(R.string.subs_status, MyApplication.getInstance().getCurrentUser().getSubsStatus());
            }
            // Only a canceled GooglePlay subscription shows the resubscribe link; the
            // LinkMovementMethod makes the links in it respond to taps.
            if (User.CANCELED.equals(MyApplication.getInstance().getCurrentUser().getSubsStatus())) {
                findViewById(R.id.text_resubscribe).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.text_resubscribe)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            findViewById(R.id.text_agree1).setVisibility(View.VISIBLE);
            findViewById(R.id.text_agree2).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.text_subs_name)).setText(Html.fromHtml(text));

        // The end date is formatted in the device's medium date style for the current locale.
        text = getString(R.string.subs_active_till_1, DateFormat.getMediumDateFormat(this).format(MyApplication.getInstance().getCurrentUser().getActiveTo()));
        ((TextView) findViewById(R.id.text_subs_date)).setText(Html.fromHtml(text));

        // The note about subscribing on the site is hidden for GooglePlay payers and shown for
        // every other platform, including a null one.
        findViewById(R.id.text_subs_platform).setVisibility("GooglePlay".equals(MyApplication.getInstance().getCurrentUser().getPlatformPay()) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.text_subs_platform)).setText(R.string.subscription_on_site);
    }

    private void initView() {
        first_purchase = findViewById(R.id.first_purchase);
        second_purchase = findViewById(R.id.second_purchase);
        third_purchase = findViewById(R.id.third_purchase);
        fourth_purchase = findViewById(R.id.fourth_purchase);
        contentPurchase = findViewById(R.id.content_purchase);

        // The trailer button is shown only when the caller passes the extra "rq_param_trailer" as
        // true; tapping it returns RESULT_OK without a purchase.
        if (!getIntent().getBooleanExtra("rq_param_trailer", false)) {
            findViewById(R.id.trailer_purchase).setVisibility(View.GONE);
        }

        // Hidden by default; onCreate shows it only on the billing path.
        progressBar = findViewById(R.id.progress_bat);
        progressBar.setVisibility(View.GONE);
    }

    private void initClickListeners() {

        // Each index is a position in the SKU details list returned at tap time, not a fixed SKU
        // name.
        first_purchase.setOnClickListener(v -> {
            startSubscription(0);
        });

        second_purchase.setOnClickListener(v -> {
            startSubscription(1);
        });

        third_purchase.setOnClickListener(v -> {
            startSubscription(2);
        });

        fourth_purchase.setOnClickListener(v -> {
            startSubscription(3);
        });

        findViewById(R.id.trailer_purchase).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * OK results pass each purchase to handlePurchase. ITEM_ALREADY_OWNED reads the cached
     * subscriptions instead, so a subscription the user already owns still reaches acknowledgement
     * or login. A cancel or any other code only shows a toast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        progressBar.setVisibility(View.GONE);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> pur = result.getPurchasesList();
            if (pur != null) {
                for (Purchase p : pur) {
                    handlePurchase(p);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(GooglePlayBillingActivity.this, "Subscription Canceled", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(GooglePlayBillingActivity.this, "Subscription Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only PURCHASED moves on. An unacknowledged purchase is acknowledged and the listener
     * continues the flow. An acknowledged one marks SUBSCRIBED and logs in with the three-argument
     * call, which sends no transactions.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            } else {
                // A local PrefManager over the application context, shadowing the field.
                PrefManager prf = new PrefManager(getApplicationContext());
                prf.setString("SUBSCRIBED", "TRUE");
                loginPresenter.loginUser(prf.getString("USER_EMAIL"), prf.getString("NAME_USER"), prf.getString("USERN_USER"));
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Toast.makeText(GooglePlayBillingActivity.this, "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            Toast.makeText(GooglePlayBillingActivity.this, "Purchase Status Unknown!!", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Queries the four subscription SKUs, reveals the offer content whatever the result, and fills
     * rows named subs_title_N and subs_desc_N by position in the returned list.
     */
    public void getSubscription() {
        if (billingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList(
                            "month_hd",
                            "month_uhd",
                            "year_hd",
                            "year_uhd"
                    ))
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                progressBar.setVisibility(View.GONE);
                contentPurchase.setVisibility(View.VISIBLE);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    int i = 0;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Incremented before use, so the first detail fills "subs_title_1" and the
                        // fourth fills "subs_title_4".
                        i++;
                        getTextViewById("subs_title_" + i).setText(skuDetails.getDescription());
                        // The price is followed by a localized period name; for example "P1Y" adds
                        // the year string.
                        getTextViewById("subs_desc_" + i).setText(skuDetails.getPrice() + " " + getPeriodName(skuDetails.getSubscriptionPeriod()));
                    }
                } else {
                    Toast.makeText(this, "Cannot query product", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, "Billing client not ready", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps ISO 8601 durations: "P1M" to month and "P1Y" to year. Any other period gives an empty
     * string, so only the price shows.
     */
    private String getPeriodName(String period) {
        if (period.equals("P1M")) return getString(R.string.period_month);
        if (period.equals("P1Y")) return getString(R.string.period_year);
        return "";
    }

    /**
     * Resolves a view id from its resource name at runtime, which lets getSubscription address the
     * numbered rows in a loop.
     */
    private TextView getTextViewById(String id) {
        return findViewById(getResources().getIdentifier(id, "id", getPackageName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login, a user with paid equal to 1 sees the summary; otherwise the
        // offer tapped before login is launched. The index is reset either way.
        if (requestCode == RQ_CODE_LOGIN && resultCode == RESULT_OK) {
            if (MyApplication.getInstance().getCurrentUser().getPaid() == 1) {
                showPaidInfo();
            } else {
                startSubscription(checkedIndex);
            }
            checkedIndex = -1;
        }
    }

    /**
     * Without a current user, login runs first and the index is kept for onActivityResult.
     * Otherwise the same four SKUs are queried and the billing flow is launched for the detail at
     * that position.
     */
    public void startSubscription(int index) {
        checkedIndex = -1;
        if (MyApplication.getInstance().getCurrentUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, RQ_CODE_LOGIN);
            checkedIndex = index;
            return;
        }
        if (billingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList(
                            "month_hd",
                            "month_uhd",
                            "year_hd",
                            "year_uhd"
                    ))
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    // A non-empty list with a non-OK code does nothing; a null or empty list shows
                    // a toast.
                    if (list != null && list.size() > 0) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(list.get(index))
                                    .build();
                            billingClient.launchBillingFlow(GooglePlayBillingActivity.this, flowParams);
                        }
                    } else {
                        Toast.makeText(GooglePlayBillingActivity.this, "Cannot query product", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(GooglePlayBillingActivity.this, "Billing client not ready", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * enablePendingPurchases allows PENDING purchases to reach handlePurchase, and setListener
     * routes every purchase update to onPurchasesUpdated.
     */
    private void setUpBillingClient() {
        billingClient = BillingClient.newBuilder(GooglePlayBillingActivity.this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // No cached subscriptions means the offers are loaded. Otherwise the purchases
                    // are sent to the server and isCheckPurchasing marks that an unpaid reply
                    // should fall back to the offers.
                    final Purchase.PurchasesResult r = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (r == null || r.getPurchasesList().isEmpty()) {
                        getSubscription();
                    } else {
                        isCheckPurchasing = true;
                        loginPresenter.loginUser(prf.getString("USER_EMAIL"), prf.getString("NAME_USER"), prf.getString("USERN_USER"), createTrans(r));
                    }
                } else {
                    Toast.makeText(GooglePlayBillingActivity.this, billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only shows a toast; no reconnection is attempted here.
                Toast.makeText(GooglePlayBillingActivity.this, "You are disconnect from Billing", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Produces
     * {"transactions":[{"Store":"GooglePlay","TransactionID":orderId,"Payload":originalJson},
     * ...]}, with one entry per purchase. An empty purchase list gives an empty array. On a
     * JSONException the partly built object is still returned.
     */
    private JSONObject createTrans(Purchase.PurchasesResult r) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONArray list = new JSONArray();
            for (Purchase purchase : r.getPurchasesList()) {
                JSONObject tran = new JSONObject();
                tran.put("Store", "GooglePlay");
                tran.put("TransactionID", purchase.getOrderId());
                tran.put("Payload", purchase.getOriginalJson());
                list.put(tran);
            }
            json.put("transactions", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void loginSuccess(AppLoginResponse appLoginResponse) {
        User user = appLoginResponse.getUser();

        // A missing or unpaid user during the startup check reloads the offers without storing
        // anything.
        if ((user == null || user.getPaid() == 0) && isCheckPurchasing) {
            getSubscription();
            isCheckPurchasing = false;
        } else {
            // The user is stored in preferences and in the application before the view is chosen.
            User.storeUser(prf, user);
            MyApplication.getInstance().setUser(user);

            progressBar.setVisibility(View.GONE);
            // Paid equal to 1 or any subscription status shows the summary. Otherwise the screen
            // closes with RESULT_OK.
            if (user.getPaid() == 1 || user.getSubsStatus() != null) {
                showPaidInfo();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void loginError(String error) {
        // Login failures only show the message; the current view stays as it is.
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }
}
