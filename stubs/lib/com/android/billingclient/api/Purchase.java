package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's Purchase (Google Play can't be reached from here, and billing
 * answers unpaid): a purchase read from its JSON
 * ("productIds", "purchaseToken") and signature, with the members PurchaseWebFragment calls.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String purchaseToken;
    private final List<String> productIds = new ArrayList<>();

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        // Throws JSONException when the JSON has no "productIds" array; Play Billing's Purchase
        // falls back to a single "productId" field.
        JSONArray ids = json.getJSONArray("productIds");
        for (int i = 0; i < ids.length(); i++) {
            productIds.add(ids.getString(i));
        }
        this.purchaseToken = json.getString("purchaseToken");
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** The purchase's original JSON. */
    public String a() {
        return originalJson;
    }

    /** The purchase token. */
    public String b() {
        return purchaseToken;
    }

    /** The product ids bought. */
    public List<String> c() {
        return productIds;
    }

    /** The signature of the original JSON. */
    public String e() {
        return signature;
    }
}
