/*
 * Holds the subscription records of the current store account and passes the store listener's
 * results on to the screen callback. FTVPurchasingListener always calls setAmazonUserId before
 * addReceipt, because addReceipt reads userIapData and needs a user to be set first. The four
 * forwarding methods drop their call while active is false, so answers that arrive between
 * deactivate and the next activate are not queued. The records themselves are still kept.
 */
package xyz.fenveza.relaxation.FireTV;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

import java.util.Map;

/**
 * Keeps what Amazon's store says of this user's subscriptions, and hands the store's answers on to
 * the screen while it is active (between onResume and onPause).
 */
public class FTVIapManager {

    public interface FireCallBack {
        void updateUI();

        void showSubscription(Map<String, Product> products);

        void showMessage(String message);

        void onPurchaseUpdatesResponseFailed(String requestId);
    }

    private final FireCallBack callBack;
    private UserIapData userIapData;
    /**
     * This stays false until activate is called, so nothing reaches the callback before the screen
     * resumes.
     */
    private boolean active;

    public FTVIapManager(FireCallBack callBack) {
        this.callBack = callBack;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public UserIapData getUserIapData() {
        return userIapData;
    }

    /**
     * Another store account starts with no subscriptions.
     */
    void setAmazonUserId(String amazonUserId) {
        // Passing the same id again keeps the records already held. A different id, for example a
        // switch from account A to account B, replaces the object, so A's receipts are gone.
        if (userIapData == null || !amazonUserId.equals(userIapData.getAmazonUserId())) {
            userIapData = new UserIapData(amazonUserId);
        }
    }

    void addReceipt(Receipt receipt) {
        // Dates are stored as epoch milliseconds. A receipt with no cancel date gets
        // TO_DATE_NOT_SET (-1), which isActiveNow reads as no end.
        long to = receipt.getCancelDate() == null ? SubscriptionRecord.TO_DATE_NOT_SET : receipt.getCancelDate().getTime();
        // The record takes the current account's id rather than one read from the receipt. A
        // receipt id that is already held is dropped in addRecord.
        userIapData.addRecord(new SubscriptionRecord(receipt.getReceiptId(), userIapData.getAmazonUserId(),
                receipt.getPurchaseDate().getTime(), to));
    }

    void updateUI() {
        if (active) callBack.updateUI();
    }

    void showSubscription(Map<String, Product> products) {
        if (active) callBack.showSubscription(products);
    }

    void showMessage(String message) {
        if (active) callBack.showMessage(message);
    }

    void onPurchaseUpdatesResponseFailed(String requestId) {
        if (active) callBack.onPurchaseUpdatesResponseFailed(requestId);
    }
}
