/*
 * Lazily created singleton that acts as its client's purchase listener. connect() marks it
 * connected once startConnection reports OK, queryPurchase launches a flow and records the product
 * as pending, and onPurchasesUpdated clears pending ids and passes each purchase to the registered
 * listeners. Consuming is left to the caller through consumePurchase.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Play Billing for the purchase page: launches a product's purchase, tells the listeners of each
 * purchase made, and consumes a purchase once the server has recorded it.
 */
public class BillingManager implements BillingClient.PurchasesUpdatedListener {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    /** Receives the response code of queryPurchase (0: OK). */
    public interface ResponseListener {
        void onResponse(int responseCode);
    }

    private static BillingManager instance;
    /**
     * The client gets this instance as its listener, so onPurchasesUpdated below receives its
     * callbacks.
     */
    private final BillingClient client = new BillingClient(this);
    private final List<PurchaseListener> listeners = new ArrayList<>();
    // Products whose purchase was launched and has not arrived yet.
    private final List<String> pendingProductIds = new ArrayList<>();
    /**
     * Only connect() changes state, and only to CONNECTED; nothing here sets it back.
     */
    private int state = STATE_DISCONNECTED;

    /**
     * synchronized so two threads calling this for the first time cannot each create an instance.
     */
    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public void addListener(PurchaseListener listener) {
        // Adding the same listener twice is ignored, so each listener is told once per purchase.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void connect() {
        if (client.startConnection() == BillingClient.OK) {
            state = STATE_CONNECTED;
        }
    }

    public int getState() {
        return state;
    }

    /** 1 when the state lets purchases be made, else 0. */
    public int isReady(int state) {
        // Reads its argument, not the field; for example, isReady(getState()) gives 1 after a
        // successful connect().
        return state == STATE_CONNECTED ? 1 : 0;
    }

    /**
     * Launches the purchase of productId and reports the response code; the product stays pending
     * until its purchase arrives.
     */
    public void queryPurchase(String productId, ResponseListener listener) {
        int responseCode = client.launchBillingFlow(productId);
        // Only an OK launch records the id, and only once, so repeated launches of one product
        // leave a single entry.
        if (responseCode == BillingClient.OK && !pendingProductIds.contains(productId)) {
            pendingProductIds.add(productId);
        }
        listener.onResponse(responseCode);
    }

    public List<String> getPendingProductIds() {
        // Returns the live list itself, which queryPurchase and onPurchasesUpdated keep changing.
        return pendingProductIds;
    }

    public void consumePurchase(Purchase purchase) {
        client.consume(purchase);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any non-OK code drops the whole batch: pending ids stay and no listener hears of it.
        if (responseCode != BillingClient.OK) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending ids are removed before listeners run, so a listener reading
            // getPendingProductIds no longer sees this purchase's products as pending.
            pendingProductIds.removeAll(purchase.c());
            // Iterates a copy, so a listener may register another listener during the callback
            // without breaking this loop.
            for (PurchaseListener listener : new ArrayList<>(listeners)) {
                listener.onPurchased(purchase);
            }
        }
    }
}
