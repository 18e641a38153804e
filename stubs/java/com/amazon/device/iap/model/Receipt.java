package com.amazon.device.iap.model;

import java.util.Date;

/** Stand-in for Amazon In-App Purchasing's Receipt: one purchase; cancelDate 0 when not cancelled. */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final long purchaseDate;
    private final long cancelDate;

    public Receipt(String receiptId, String sku, long purchaseDate, long cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return new Date(purchaseDate);
    }

    /**
     * Same null as Amazon's when not cancelled, but this stub lacks isCanceled.
     */
    public Date getCancelDate() {
        return cancelDate == 0 ? null : new Date(cancelDate);
    }
}
