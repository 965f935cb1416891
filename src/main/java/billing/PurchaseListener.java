/*
 * Callback that BillingManager calls once per purchase in each OK update, after clearing that
 * purchase's pending ids.
 */
package billing;

import com.android.billingclient.api.Purchase;

/**
 * Told of each purchase made through BillingManager.
 */
public interface PurchaseListener {
    void onPurchased(Purchase purchase);
}
