package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing's BillingClient: Google Play can't be reached from here, so a
 * purchase flow is launched and nobody pays; a purchase happens only when a test calls
 * deliverPurchase, playing the store. Only the members billing.BillingManager calls.
 */
public class BillingClient {
    public static final int OK = 0;
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int ITEM_ALREADY_OWNED = 7;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    private static final List<BillingClient> connected = new ArrayList<>();
    /** Purchases made and not yet consumed. */
    private static final List<Purchase> owned = new ArrayList<>();
    private final PurchasesUpdatedListener listener;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Always connects at once and returns OK; Play Billing connects asynchronously and reports
     * success or failure through a BillingClientStateListener.
     */
    public int startConnection() {
        if (!connected.contains(this)) {
            connected.add(this);
        }
        return OK;
    }

    /** Opens the purchase of productId; its result comes only through the listener. */
    public int launchBillingFlow(String productId) {
        if (!connected.contains(this)) {
            return SERVICE_DISCONNECTED;
        }
        for (Purchase purchase : owned) {
            if (purchase.c().contains(productId)) {
                return ITEM_ALREADY_OWNED;
            }
        }
        return OK;
    }

    public void consume(Purchase purchase) {
        owned.remove(purchase);
    }

    /** Plays the store completing a purchase: only a test calls this. */
    public static void deliverPurchase(Purchase purchase) {
        owned.add(purchase);
        for (BillingClient client : new ArrayList<>(connected)) {
            client.listener.onPurchasesUpdated(OK, Collections.singletonList(purchase));
        }
    }
}
