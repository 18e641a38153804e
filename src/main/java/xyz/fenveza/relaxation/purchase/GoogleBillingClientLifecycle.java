/*
 * Ties one Google Play BillingClient to the lifecycle of the owner it observes. onCreate builds
 * the client and connects, and onDestroy disconnects. Purchases reach observers through the
 * purchases LiveData from two sources: the subscription query run after a successful setup, and
 * each successful purchase update. postValue is used because billing callbacks can arrive off the
 * main thread, and observers see the last list posted.
 */
package xyz.fenveza.relaxation.purchase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Owns the billing client while an observing screen lives, and publishes the purchases this
 * device owns: those found when the client connects, then each purchase update.
 */
public class GoogleBillingClientLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Holds only the latest list. A later post replaces an earlier one, so a purchase update
     * replaces the full query result.
     */
    public final MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

    private final Context context;
    private BillingClient billingClient;

    public GoogleBillingClientLifecycle(Context context) {
        // The application context is kept so that this object, which MyApplication shares, holds
        // no reference to a screen.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // The library requires enablePendingPurchases before build. Because the listener is this
        // object, purchase updates arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchases.postValue(billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reconnects at once. A successful setup then runs the subscription query again and posts
        // the purchases afresh.
        billingClient.startConnection(this);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A cancelled or failed flow, or a null list, leaves the last posted purchases in place.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            purchases.postValue(list);
        }
    }
}
