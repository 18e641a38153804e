/*
 * Collects the receipts of one account, in effect keyed by receipt id, and answers whether any of
 * them covers the present moment. FTVIapManager replaces the whole object when the account
 * changes.
 */
package xyz.fenveza.relaxation.FireTV;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscriptions of one Amazon store account.
 */
public class UserIapData {

    private final String amazonUserId;
    private final List<SubscriptionRecord> subscriptionRecords = new ArrayList<>();

    public UserIapData(String amazonUserId) {
        this.amazonUserId = amazonUserId;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    /**
     * Returns the live list rather than a copy, so additions made through it skip the duplicate
     * check in addRecord.
     */
    public List<SubscriptionRecord> getSubscriptionRecords() {
        return subscriptionRecords;
    }

    /**
     * A receipt already known is not counted twice.
     */
    void addRecord(SubscriptionRecord record) {
        // This is a linear scan by receipt id. If a receipt repeats with a different cancel date,
        // the first record is kept and the new date is ignored.
        for (SubscriptionRecord known : subscriptionRecords) {
            if (known.getAmazonReceiptId().equals(record.getAmazonReceiptId())) return;
        }
        subscriptionRecords.add(record);
    }

    public boolean isSubsActiveCurrently() {
        // Each call compares against the clock, so the answer can change over time without any new
        // data.
        for (SubscriptionRecord record : subscriptionRecords) {
            if (record.isActiveNow()) return true;
        }
        return false;
    }
}
