/*
 * An immutable record of one Amazon receipt's active window in epoch milliseconds, which
 * UserIapData uses to decide whether any subscription is running.
 */
package xyz.fenveza.relaxation.FireTV;

/**
 * One Amazon subscription receipt; "to" is its cancel date, or TO_DATE_NOT_SET while it runs.
 */
public class SubscriptionRecord {

    public static final long TO_DATE_NOT_SET = -1;

    private final String amazonReceiptId;
    private final String amazonUserId;
    private final long from;
    private final long to;

    public SubscriptionRecord(String amazonReceiptId, String amazonUserId, long from, long to) {
        this.amazonReceiptId = amazonReceiptId;
        this.amazonUserId = amazonUserId;
        this.from = from;
        this.to = to;
    }

    public String getAmazonReceiptId() {
        return amazonReceiptId;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public boolean isActiveNow() {
        long now = System.currentTimeMillis();
        // The start is inclusive and the end exclusive. With from=1000, to=2000 and now=2000 the
        // result is false. With to=-1 only the start is checked.
        return from <= now && (to == TO_DATE_NOT_SET || to > now);
    }
}
