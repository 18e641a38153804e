/*
 * Shows a splash screen, writes ad settings to preferences, then picks the next screen. On first
 * launch it opens IntroActivity and sets the "intro" flag. Later launches wait three seconds, then
 * checkLogin either logs in the stored user through LoginPresenter or goes straight home. The
 * presenter answers through loginSuccess or loginError, and every path ends in showHome.
 */
package xyz.fenveza.relaxation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MediatorLiveData;

import com.android.billingclient.api.Purchase;
import com.greenfrvr.rubberloader.RubberLoaderView;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import xyz.fenveza.relaxation.MyApplication;
import xyz.fenveza.relaxation.Provider.PrefManager;
import xyz.fenveza.relaxation.R;
import xyz.fenveza.relaxation.entity.relax_app_model.AppLoginResponse;
import xyz.fenveza.relaxation.entity.relax_app_model.User;
import xyz.fenveza.relaxation.purchase.GoogleBillingClientLifecycle;
import xyz.fenveza.relaxation.purchase.SubscriptionStatus;
import xyz.fenveza.relaxation.ui.presenters.LoginPresenter;
import xyz.fenveza.relaxation.ui.view.LoginView;

public class SplashActivity extends AppCompatActivity implements LoginView {

    private LoginPresenter loginPresenter;
    private PrefManager prf;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billingClientLifecycle = MyApplication.getInstance().getBillingClientLifecycle();

        // Registering the billing object as an observer lets it follow this activity's lifecycle
        // events.
        getLifecycle().addObserver(billingClientLifecycle);

        // The source fires on every new purchases list, but tokens are merged only when
        // subscriptions already holds a list.
        subscriptions.addSource(billingClientLifecycle.purchases, purchases -> {
            List<SubscriptionStatus> value = subscriptions.getValue();
            if (value != null) {
                updateLocalPurchaseTokens(value, purchases);
            }
        });

        setContentView(R.layout.activity_splash);
        prf=new PrefManager(getApplicationContext());
        prf.setString("ADMIN_NATIVE_LINES", "6");
        // Ad preferences are rewritten only when MyApplication.isFire() is false; otherwise any
        // stored values stay as they were.
        if (!MyApplication.isFire()) {
            prf.setString("ADMIN_REWARDED_ADMOB_ID", "TRUE");
            prf.setString("ADMIN_INTERSTITIAL_ADMOB_ID", "YOUR_ADMOB_INTERSTITIAL_ID");
            prf.setString("ADMIN_INTERSTITIAL_FACEBOOK_ID", "YOUR_FACEBOOK_PLACEMENT_ID");
            prf.setString("ADMIN_INTERSTITIAL_TYPE", "ADMOB");
            prf.setInt("ADMIN_INTERSTITIAL_CLICKS", 3);
            prf.setString("ADMIN_BANNER_ADMOB_ID", "YOUR_ADMOB_BANNER_ID");
            prf.setString("ADMIN_BANNER_FACEBOOK_ID", "YOUR_FACEBOOK_PLACEMENT_ID");
            prf.setString("ADMIN_BANNER_TYPE", "BOTH");
            prf.setString("ADMIN_NATIVE_FACEBOOK_ID", "YOUR_FACEBOOK_PLACEMENT_ID");
            prf.setString("ADMIN_NATIVE_ADMOB_ID", "YOUR_ADMOB_NATIVE_ID");
            prf.setString("ADMIN_NATIVE_LINES", "6");
            prf.setString("ADMIN_NATIVE_TYPE", "ADMOB");
        }
        // The flag is set only after finish() is called, so the next launch takes the login path
        // instead of the intro.
        if (!prf.getBooleanFalse("intro")) {
            Intent i = new Intent(this, IntroActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.enter, R.anim.exit);
            finish();
            prf.setBoolean("intro",true);
        } else {
            // checkLogin uses this presenter, and this branch both creates it and schedules the
            // timer, so it always exists before checkLogin runs.
            loginPresenter=new LoginPresenter(this);
            RubberLoaderView loaderView = findViewById(R.id.loader1);
            loaderView.startLoading();
            // TimerTask runs on a background thread after 3000 ms; checkLogin starts activities,
            // so it is posted to the UI thread, unless this screen is gone by then. The timer's
            // thread ends after this one task.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) checkLogin();
                        }
                    });
                    t.cancel();
                }
            }, 3000);
        }
    }

    /**
     * A stored user is logged in again with its email, name and last name. With none, home opens
     * at once.
     */
    private void checkLogin(){
        User u=User.getFromPref(prf);
        if(u!=null){
            loginPresenter.loginUser(u.getEmail(),u.getName(),u.getLastName());
        }else{
            showHome();
        }
    }
    @Override
    public void loginSuccess(AppLoginResponse data) {
        User u=data.getUser();
        // A reply without a user goes home as it is.
        if(u==null){showHome();return;}

        User.storeUser(prf,u);
        MyApplication.getInstance().setUser(u);
        showHome();
    }
    @Override
    public void loginError(String msg) {
        Toasty.error(this,"Login failed").show();
        showHome();
    }


    /**
     * Passes on any extras this activity was started with, and finishes so that Back does not
     * return to the splash.
     */
    private void showHome(){
        Intent intent = new Intent(this, HomeActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        finish();
    }

    private GoogleBillingClientLifecycle billingClientLifecycle;
    /**
     * Its value starts as null.
     */
    private MediatorLiveData<List<SubscriptionStatus>> subscriptions = new MediatorLiveData<>();

    /**
     * Each status counts as local if any purchase has the same sku, and takes that purchase's
     * token, the last one if several match. Fields change only when the local flag flips. For
     * example, a status with isLocalPurchase false and one matching purchase becomes true with
     * that purchase's token, and the method returns true. A status that stays local keeps its old
     * token. Null lists give false.
     */
    private boolean updateLocalPurchaseTokens(List<SubscriptionStatus> statusList, List<Purchase> purchases) {
        boolean statusChanged = false;
        if (statusList != null) {
            for (SubscriptionStatus status : statusList) {
                String purchaseToken = status.purchaseToken;
                boolean isLocalPurchase = false;
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (TextUtils.equals(status.sku, purchase.getSku())) {
                            purchaseToken = purchase.getPurchaseToken();
                            isLocalPurchase = true;
                        }
                    }
                }
                if (status.isLocalPurchase != isLocalPurchase) {
                    status.isLocalPurchase = isLocalPurchase;
                    status.purchaseToken = purchaseToken;
                    statusChanged = true;
                }
            }
        }
        return statusChanged;
    }
}
