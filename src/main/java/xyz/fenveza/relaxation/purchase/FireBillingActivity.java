/*
 * Shows subscription offers from the Amazon in-app purchasing service and lets a logged-in user
 * who has not paid buy one; a user who has paid sees the current subscription instead. onCreate
 * registers a purchasing listener around FTVIapManager. onStart requests product data and onResume
 * requests user data and purchase updates. The manager calls back showSubscription to fill the
 * offer slots and updateUI once purchase data is known. updateUI sends the active receipts to
 * LoginPresenter, and loginSuccess stores the returned user and switches to the paid view.
 */
package xyz.fenveza.relaxation.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import xyz.fenveza.relaxation.FireTV.FTVIapManager;
import xyz.fenveza.relaxation.FireTV.FTVPurchasingListener;
import xyz.fenveza.relaxation.FireTV.SubscriptionRecord;
import xyz.fenveza.relaxation.FireTV.UserIapData;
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

/**
 * Activity showing subscription options; here the user can purchase a subscription.
 */
public class FireBillingActivity extends AppCompatActivity implements LoginView, FTVIapManager.FireCallBack {

    /**
     * Holds the flat user keys written by User.storeUser; startSubscription reads "LOGGED" and
     * updateUI reads the name and email keys.
     */
    private PrefManager prf;
    private LoginPresenter loginPresenter;
    /**
     * Checked in loginSuccess: while set, a response without a paying user only clears the flag
     * and stores nothing.
     */
    private boolean isCheckPurchasing;

    private static final String TAG =
            FireBillingActivity.class.getSimpleName();
    private static final int RQ_CODE_LOGIN = 100;

    private boolean isFireTV;

    private LinearLayout first_purchase, second_purchase, third_purchase, fourth_purchase;
    private View trailer_purchase, progressBar, contentPurchase;

    /**
     * All of these are requested at once in onStart; ITEM_SKU_AMAZON is the subset that
     * showSubscription places into slots, in display order.
     */
    public List<String> ITEM_SKUs = Arrays.asList("month_hd", "com.amazon.month_hd", "year_hd", "year_hd_no_ads", "month_no_ads_8_99",
            "com.amazon.month_no_ads_8_99", "year_no_ads_89_99", "com.amazon.year_no_ads_89_99" );

    public List<String> ITEM_SKU_AMAZON = Arrays.asList("com.amazon.month_hd", "year_hd_no_ads", "com.amazon.month_no_ads_8_99",
            "com.amazon.year_no_ads_89_99" );

    /**
     * Filled by showSubscription with each SKU that came back with a price, in slot order. Index i
     * here is therefore the SKU shown in slot i + 1 and bought by startSubscription(i).
     */
    public List<String> validPurchase = new ArrayList<>();


    public static void start(Context context) {
        Intent intent = new Intent(context, FireBillingActivity.class);
        context.startActivity(intent);
    }

    public static Intent startIntent(Context context) {
        return new Intent(context, FireBillingActivity.class);
    }

    public FireBillingActivity() { }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    private FTVIapManager ftvIapManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_billing);
        // The same text goes into both views, with "Amazon" filling both placeholders.
        String descr = getString(R.string.description_condition, "Amazon", "Amazon");
        ((TextView)findViewById(R.id.text_condition)).setText(descr);
        ((TextView)findViewById(R.id.text_agree1)).setText(descr);

        // amazon checking
        setupIAPOnCreate();


        prf = new PrefManager(getApplicationContext());
        isFireTV = MyApplication.isFire();

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.subscribe));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initView();

        // check paid
        loginPresenter = new LoginPresenter(this);
        // There are three outcomes. With no current user, LoginActivity opens and this screen
        // closes. Paid 0 shows the purchase dialog, and any other paid value shows the paid
        // summary.
        if (MyApplication.getInstance().getCurrentUser() != null) {
            if (MyApplication.getInstance().getCurrentUser().getPaid() == 0) {
                // The offers stay hidden behind the progress view until showSubscription has
                // filled them with product data.
                contentPurchase.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                initClickListeners();

                findViewById(R.id.dialog_content).setVisibility(View.VISIBLE);
                findViewById(R.id.content_subs).setVisibility(View.GONE);
            } else {
                showPaidInfo();
            }
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void showPaidInfo() {
        findViewById(R.id.content_subs).setVisibility(View.VISIBLE);
        findViewById(R.id.dialog_content).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.text_subs_date)).setText(Html.fromHtml(getString(R.string.subs_active_till_1, DateFormat.getMediumDateFormat(this).format(MyApplication.getInstance().getCurrentUser().getActiveTo()))));

        // Combines the subscription type derived from uhd with the period name derived from
        // licencePeriod into one HTML string.
        String res = getString(R.string.subs_active_name, Util.getSubsType(MyApplication.getInstance().getCurrentUser().getUhd()),
                Util.getSubsPeriodName(
                        this,
                        MyApplication.getInstance().getCurrentUser().getLicencePeriod()
                ));

        res += getString(R.string.subs_active_name_full);
        // A platform line is added only when platformPay is known and is not "Amazon", so a null
        // platform adds nothing.
        if (!"Amazon".equals(MyApplication.getInstance().getCurrentUser().getPlatformPay()) && MyApplication.getInstance().getCurrentUser().getPlatformPay() != null)
            res += getString(R.string.subs_platform, MyApplication.getInstance().getCurrentUser().getPlatformPay());

        ((TextView) findViewById(R.id.text_subs_name)).setText(Html.fromHtml(res));
        findViewById(R.id.text_subs_platform).setVisibility(View.GONE);
    }

    private void initView() {
        first_purchase = findViewById(R.id.first_purchase);
        second_purchase = findViewById(R.id.second_purchase);
        third_purchase = findViewById(R.id.third_purchase);
        fourth_purchase = findViewById(R.id.fourth_purchase);
        contentPurchase = findViewById(R.id.content_purchase);
        trailer_purchase = findViewById(R.id.trailer_purchase);

        progressBar = findViewById(R.id.progress_bat);
        progressBar.setVisibility(View.GONE);

        // The trailer button appears only when the caller passes "rq_param_trailer" as true.
        boolean showTrailerButton = getIntent().getBooleanExtra("rq_param_trailer", false);

        if (!showTrailerButton)
            trailer_purchase.setVisibility(View.GONE);
    }

    private void initClickListeners() {
        // Each view passes its zero-based position, which startSubscription uses as an index into
        // validPurchase.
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

        // Returns RESULT_OK to the caller without starting a purchase.
        trailer_purchase.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    private void setupIAPOnCreate() {
        // Keeps a second listener from being registered on the same instance. Registration happens
        // in onCreate, before onStart and onResume issue the requests whose responses this
        // listener receives.
        if (ftvIapManager == null) {
            ftvIapManager = new FTVIapManager(this);
            final FTVPurchasingListener purchasingListener =
                    new FTVPurchasingListener(ftvIapManager);
            Timber.d("onCreate: registering PurchasingListener");
            PurchasingService.registerListener(this, purchasingListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The response arrives asynchronously through the listener and ends in showSubscription.
        final Set<String> productSkus = new HashSet<>(ITEM_SKUs);
        // Fetch item data from Amazon to display to the user.
        PurchasingService.getProductData(productSkus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivate in onPause, so the manager is active only while this screen is in
        // the foreground.
        ftvIapManager.activate();

        // Fetch user data and purchase updates from Amazon.
        Timber.d("onResume: call getUserData");
        PurchasingService.getUserData();
        Timber.d("onResume: getPurchaseUpdates");
        // false asks only for updates since the previous call, not for the full purchase history.
        PurchasingService.getPurchaseUpdates(false);
        Timber.d("onStart: call getProductData for skus: " + ITEM_SKUs.toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ftvIapManager.deactivate();
    }

    public void onPurchaseUpdatesResponseFailed(final String requestId) {
        Log.d(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + requestId + ")");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            super.onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private String getPeriodName(String sku) {
        // Matching is by substring: "com.amazon.month_hd" gives the month label, "year_hd_no_ads"
        // the year label, and a SKU with neither gives an empty string.
        if (sku.contains("month_"))
            return getString(R.string.period_month);
        else if (sku.contains("year_"))
            return getString(R.string.period_year);

        return "";
    }

    private TextView getTextViewById(String idName) {
        // Resolves a view id from its resource name at run time, so the layout must declare ids
        // such as subs_title_1 and subs_desc_1.
        return findViewById(getResources().getIdentifier(idName, "id", getPackageName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // After a successful login, a user who already pays sees the summary; otherwise the slot
        // remembered in checkedIndex is tried again. The remembered slot is then cleared.
        if (requestCode == RQ_CODE_LOGIN && resultCode == RESULT_OK) {
            if (MyApplication.getInstance().getCurrentUser().getPaid() == 1) {
                showPaidInfo();
            } else
                startSubscription(checkedIndex);
            checkedIndex = -1;

        }
    }

    /**
     * Slot chosen before a forced login, or -1 when no purchase is pending.
     */
    private int checkedIndex = -1;

    public void startSubscription(int index) {
        checkedIndex = -1;

        // Reads the flag written by User.storeUser. The purchase outcome arrives later through the
        // purchasing listener, not through this method.
        if (prf.getString("LOGGED").equals("TRUE")) {
            PurchasingService.purchase(validPurchase.get(index));
            Log.d(TAG, "onPurchase Start: requestId (" + validPurchase.get(index) + ")");
        }else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            // Remembered so that onActivityResult can resume the purchase for the same slot.
            checkedIndex = index;
        }
    }

    @Override
    public void loginSuccess(AppLoginResponse appLoginResponse) {
        User responseUser = appLoginResponse.getUser();

        if ((responseUser == null || responseUser.getPaid() == 0) && isCheckPurchasing)
            isCheckPurchasing = false;
        else {
            if (responseUser == null)
                return;
            // Saves the user to preferences and to the application before touching the view, so
            // other screens see the new paid state.
            User.storeUser(prf, responseUser);

            MyApplication.getInstance().setUser(responseUser);
            progressBar.setVisibility(View.GONE);

            // Only paid exactly 1 switches to the paid view; any other value just hides the
            // progress view.
            if (responseUser.getPaid() == 1)
                showPaidInfo();
        }
    }

    @Override
    public void loginError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(String message) {
        Toasty.info(this, message).show();
    }

    @Override
    public void updateUI() {
        // Null until user data has arrived; in that case nothing is sent.
        UserIapData userIapData = ftvIapManager.getUserIapData();

        if (userIapData != null) {
            // Builds a body of the form
            // {"transactions":[{"Store":"Amazon","TransactionID":...,"UserID":...}]} with one
            // entry for each record that is active now. The user is then logged in again with this
            // body, and the reply reaches loginSuccess.
            if (userIapData.isSubsActiveCurrently()) {
                try {
                    JSONObject json = new JSONObject();
                    JSONArray transactions = new JSONArray();
                    json.put("transactions", transactions);
                    // transaction loop
                    for (SubscriptionRecord subscriptionRecord : userIapData.getSubscriptionRecords()) {
                        if (subscriptionRecord.isActiveNow()) {
                            JSONObject transObject = new JSONObject();
                            transactions.put(transObject);
                            transObject.put("Store", "Amazon");
                            transObject.put("TransactionID", subscriptionRecord.getAmazonReceiptId());
                            transObject.put("UserID", subscriptionRecord.getAmazonUserId());
                        }
                    }
                    Log.e("BUY", "====" + json.toString());
                    loginPresenter.loginUser(
                            prf.getString("USER_EMAIL"),
                            prf.getString("NAME_USER"),
                            prf.getString("USERN_USER"),
                            json
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void showSubscription(Map<String, Product> products) {
        try {
            int j = 0;
            // Slot numbers count only SKUs with a product and a non-empty price. For example, if
            // "com.amazon.month_hd" has no price, "year_hd_no_ads" takes slot 1. Because there are
            // four SKUs, j reaches at most 4.
            for (String key : ITEM_SKU_AMAZON) {
                Log.e("key", "Key"+key+" "+String.valueOf(products.get(key)));
                if (products.get(key) == null) {
                    continue;
                }
                if (TextUtils.isEmpty(products.get(key).getPrice())) {
                    continue;
                }
                j++;
                validPurchase.add(key);
                TextView title = getTextViewById("subs_title_" + j);
                title.setText(products.get(key).getTitle());

                TextView period = getTextViewById("subs_desc_" + j);
                period.setText(products.get(key).getPrice() + " " + getPeriodName(products.get(key).getSku()));
            }

        } catch (Exception e) {
            // Any exception stops filling the remaining slots, but the offers are still revealed
            // below.
            Log.e("key", e.getLocalizedMessage());
        }

        // Runs whether or not filling succeeded, replacing the progress view with the offers.
        progressBar.setVisibility(View.GONE);
        contentPurchase.setVisibility(View.VISIBLE);
    }

}
