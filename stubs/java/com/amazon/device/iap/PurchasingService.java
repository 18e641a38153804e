package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Amazon's In-App Purchasing service (not served here; the Amazon appstore is not
 * rebuilt). Products come from the "amazon" part of store-catalogue.json (stubs/resources); the
 * receipts this install owns are kept in its own SharedPreferences file. A purchase answers FAILED
 * (the user cancelled) unless a test's own call to setPurchaseAnswerForTest has asked it to buy.
 * Every answer reaches the registered listener on the main thread.
 */
public final class PurchasingService {
    private static Context context;
    private static PurchasingListener listener;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        PurchasingService.context = context.getApplicationContext();
        PurchasingService.listener = listener;
    }

    /** Only a test calls this: the next purchases are bought (true) or cancelled (false). */
    public static void setPurchaseAnswerForTest(Context context, boolean buy) {
        store(context).edit().putBoolean("buy", buy).commit();
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        JSONObject catalogue = BillingClient.catalogue("amazon");
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            JSONObject product = catalogue.optJSONObject(sku);
            if (product != null) {
                products.put(sku, new Product(sku, product.optString("title"), product.optString("price")));
            }
        }
        // Here every answer is SUCCESSFUL and skus not in the catalogue are simply dropped,
        // whereas Amazon's response lists them as unavailable.
        main.post(() -> listener.onProductDataResponse(
                new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
        return id;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        UserData user = user();
        main.post(() -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user)));
        return id;
    }

    /** With reset false only the receipts made since the last call are handed back. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        List<Receipt> receipts = owned();
        int from = reset ? 0 : store(context).getInt("synced", 0);
        store(context).edit().putInt("synced", receipts.size()).commit();
        List<Receipt> changes = new ArrayList<>(receipts.subList(Math.min(from, receipts.size()), receipts.size()));
        UserData user = user();
        main.post(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, changes, false)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        UserData user = user();
        PurchaseResponse response;
        if (!BillingClient.catalogue("amazon").has(sku)) {
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.INVALID_SKU, user, null);
        } else if (!store(context).getBoolean("buy", false)) {
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null);
        } else {
            Receipt receipt = new Receipt(sku + ":" + UUID.randomUUID(), sku, System.currentTimeMillis(), 0);
            try {
                JSONArray array = new JSONArray(store(context).getString("owned", "[]"));
                array.put(new JSONObject().put("receiptId", receipt.getReceiptId()).put("sku", sku)
                        .put("purchaseDate", receipt.getPurchaseDate().getTime()));
                store(context).edit().putString("owned", array.toString()).commit();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, user, receipt);
        }
        PurchaseResponse answer = response;
        main.post(() -> listener.onPurchaseResponse(answer));
        return id;
    }

    private static List<Receipt> owned() {
        List<Receipt> receipts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(store(context).getString("owned", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                receipts.add(new Receipt(o.getString("receiptId"), o.getString("sku"), o.getLong("purchaseDate"), 0));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return receipts;
    }

    private static UserData user() {
        SharedPreferences store = store(context);
        if (!store.contains("userId")) {
            store.edit().putString("userId", "amzn1.account." + UUID.randomUUID()).commit();
        }
        // The marketplace is always "US" here, while Amazon reports the user's own marketplace.
        return new UserData(store.getString("userId", ""), "US");
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("stub_amazon_store", Context.MODE_PRIVATE);
    }
}
