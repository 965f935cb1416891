/*
 * Exposes methods to JavaScript in a WebView and turns calls that need the UI into Handler
 * messages. close posts FINISH_ACTIVITY and launchPurchaseFlow posts MESSAGE_JS_BILLING with the
 * product id, while getId answers directly. The string constants hold purchase-list paths and
 * transaction mode codes for the billing pages.
 */
package work.mintalk.cm.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import model.UserSession;

public class ChatJavaScriptInterface {
    public static final int FINISH_ACTIVITY = 1;
    public static final int MESSAGE_JS_BILLING = 100;
    // start billing
    public static final String GOOGLE_PLAY_PURCHASE_LIST_URL = "/mobile_purchase/puroduct_item?mode=1&u="+ UserSession.ProfileFields.userId;
    public static final String GOOGLE_PLAY_TRANSACTIONS = "1";
    public static final String GOOGLE_PLAY_PURCHASE_LIST_URL_O = "/mobile_purchase/puroduct_item_o?mode=1&u="+ UserSession.ProfileFields.userId;
    public static final String GOOGLE_PLAY_PURCHASE_LIST_URL_PATTERN = "\\/puroduct_item\\?";
	public static final String CREDIT_CARD_PURCHASE_LIST_URL = "/mobile_purchase/puroduct_item_list?mode=3&u="+ UserSession.ProfileFields.userId;
	public static final String CREDIT_CARD_TRANSACTIONS = "3";
	public static final String BIT_CASH_TRANSACTIONS_PURCHASE_LIST_URL = "/mobile_purchase/puroduct_item_list?mode=4&u="+ UserSession.ProfileFields.userId;
	public static final String BIT_CASH_TRANSACTIONS = "4";
	public static final String SEC_MONEY_TRANSACTIONS_PURCHASE_LIST_URL = "/mobile_purchase/puroduct_item_list?mode=5&u="+ UserSession.ProfileFields.userId;
	public static final String SEC_MONEY_TRANSACTIONS = "5";
	public static final String BANK_DIRECT_TRANSACTIONS_PURCHASE_LIST_URL = "/mobile_purchase/puroduct_item_list?mode=6&u="+ UserSession.ProfileFields.userId;
	public static final String BANK_DIRECT_TRANSACTIONS = "6";
	// end billing

    private final Context context;
    private final Handler handler;

    public ChatJavaScriptInterface(Context ctx, Handler handler) {
        this.handler = handler;
        this.context = ctx;
    }

    @JavascriptInterface
    public void close() {
        // JavaScript bridge methods run on a WebView thread rather than the UI thread, so work is
        // handed to the handler's looper.
        Message msg = handler.obtainMessage(FINISH_ACTIVITY);
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public String getId() {
        return UserSession.ProfileFields.userId;
    }

    /**
     * Asks the handler to start the billing flow for the given product.
     */
    @JavascriptInterface
    public void launchPurchaseFlow(String productId) {
        Message msg = handler.obtainMessage(MESSAGE_JS_BILLING);
        Bundle b = new Bundle();
        // The receiving handler reads the product id under the key product_id.
        b.putString("product_id", productId);
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
