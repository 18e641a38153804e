package xyz.fenveza.relaxation.purchase;

/**
 * A subscription as the server knows it; isLocalPurchase marks one bought on this device.
 */
public class SubscriptionStatus {

    public String sku;
    public String purchaseToken;
    public boolean isLocalPurchase;
}
