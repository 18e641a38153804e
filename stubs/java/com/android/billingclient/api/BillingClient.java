package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing's BillingClient (the library is not served here; the Play store
 * is not rebuilt). It connects at once, answers product queries from the store catalogue file
 * store-catalogue.json (stubs/resources), keeps the purchases this install owns in its own
 * SharedPreferences file, and answers a purchase as unpaid (USER_CANCELED) unless a test's own call
 * to setPurchaseAnswerForTest has asked it to buy. Answers come on the main thread, as on a device.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    private static final String STORE = "stub_play_store";
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Only a test calls this: the next purchases are bought (true) or cancelled (false). */
    public static void setPurchaseAnswerForTest(Context context, boolean buy) {
        store(context).edit().putBoolean("buy", buy).commit();
    }

    /**
     * Never binds to a service: the client is ready at once and onBillingServiceDisconnected is
     * never called, while the real client connects to the Play service asynchronously and can lose
     * that connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * skuType is ignored here, so every owned purchase comes back whatever its type, while the
     * real query returns only purchases of the type asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), owned());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            JSONObject product = catalogue("googleplay").optJSONObject(sku);
            if (product != null && params.getSkuType().equals(product.optString("type"))) {
                found.add(new SkuDetails(product.toString()));
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * The activity is ignored and no purchase screen is shown.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        for (Purchase purchase : owned()) {
            if (purchase.getSku().equals(sku)) {
                main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, ""), null));
                return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "");
            }
        }
        if (!store(context).getBoolean("buy", false)) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The user cancelled"), null));
            return new BillingResult(BillingResponseCode.OK, "");
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            save(owned(), json);
            List<Purchase> bought = new ArrayList<>();
            bought.add(new Purchase(json.toString(), ""));
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought));
            return new BillingResult(BillingResponseCode.OK, "");
        } catch (JSONException e) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, e.getMessage());
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        List<Purchase> purchases = owned();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                try {
                    purchases.remove(i);
                    save(purchases, new JSONObject(purchase.getOriginalJson()).put("acknowledged", true));
                    code = BillingResponseCode.OK;
                } catch (JSONException e) {
                    code = BillingResponseCode.DEVELOPER_ERROR;
                }
                break;
            }
        }
        BillingResult result = new BillingResult(code, "");
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    private List<Purchase> owned() {
        List<Purchase> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(store(context).getString("owned", "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(new Purchase(array.getString(i), ""));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private void save(List<Purchase> purchases, JSONObject added) {
        JSONArray array = new JSONArray();
        for (Purchase purchase : purchases) {
            array.put(purchase.getOriginalJson());
        }
        array.put(added.toString());
        store(context).edit().putString("owned", array.toString()).commit();
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /** The products of one store ("googleplay" or "amazon") in the catalogue file, by sku. */
    public static JSONObject catalogue(String storeName) {
        try (InputStream in = BillingClient.class.getResourceAsStream("/store-catalogue.json")) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new JSONObject(text).getJSONObject(storeName);
        } catch (Exception e) {
            throw new IllegalStateException("store-catalogue.json: " + e.getMessage(), e);
        }
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing here; the real Builder.build throws IllegalArgumentException unless this
         * was called, and also when no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
