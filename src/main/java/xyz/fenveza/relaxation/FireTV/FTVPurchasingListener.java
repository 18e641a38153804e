/*
 * Turns each Amazon IAP SDK response into calls on FTVIapManager. A successful user, purchase or
 * purchase-updates answer first sets the account id, then adds any receipts, then asks for a UI
 * refresh. A failure becomes a text message, or for purchase updates a failure callback with the
 * request id. Purchase updates arrive in pages: while hasMore is true the next page is requested,
 * and each page refreshes the UI as it lands.
 */
package xyz.fenveza.relaxation.FireTV;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Amazon's answers: products go to the subscription cards; the user and the receipts of purchases
 * and purchase updates go into UserIapData, then the screen is updated.
 */
public class FTVPurchasingListener implements PurchasingListener {

    private final FTVIapManager iapManager;

    public FTVPurchasingListener(FTVIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // Only a successful answer carries user data. Any other status is shown as text, for
        // example "Amazon user data: FAILED".
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setAmazonUserId(response.getUserData().getUserId());
            iapManager.updateUI();
        } else {
            iapManager.showMessage("Amazon user data: " + response.getRequestStatus());
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // The product map is passed on unchanged to the subscription display.
            iapManager.showSubscription(response.getProductData());
        } else {
            iapManager.showMessage("Amazon products: " + response.getRequestStatus());
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            iapManager.onPurchaseUpdatesResponseFailed(response.getRequestId().toString());
            return;
        }
        // The account is set before the receipts are added, so a page from a different account
        // starts from empty records instead of mixing with the old ones.
        iapManager.setAmazonUserId(response.getUserData().getUserId());
        for (Receipt receipt : response.getReceipts()) {
            iapManager.addReceipt(receipt);
        }
        // getPurchaseUpdates(false) asks for the following page without a reset, and its answer
        // comes back into this same method. The chain ends when a page reports no more.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
        // This runs for each page, so the screen can show a partial set of receipts before the
        // last page arrives.
        iapManager.updateUI();
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            // Setting the account first ensures UserIapData exists before the receipt is added.
            iapManager.setAmazonUserId(response.getUserData().getUserId());
            iapManager.addReceipt(response.getReceipt());
            iapManager.updateUI();
        } else {
            iapManager.showMessage("Purchase: " + response.getRequestStatus());
        }
    }
}
