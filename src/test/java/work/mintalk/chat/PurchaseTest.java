/*
 * Drives the points tab of a signed-in MainActivity against a local ChatServer and the billing
 * doubles, checking the purchase page, the JavaScript bridge it exposes, and what happens when the
 * store delivers a purchase. setUp opens the tab and waits for the WebView to load before binding
 * web and points, so js() and the point label always refer to the loaded page. Purchases are
 * injected through BillingClient.deliverPurchase. The outcome is then read from three places: the
 * point label, the store response from query, and the server profile from request 201.
 */
package work.mintalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static work.mintalk.chat.AppHost.shown;
import static work.mintalk.chat.AppHost.waitFor;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.ui.PurchaseWebFragment;
import billing.BillingManager;
import chatserver.ChatServer;
import model.UserSession;
import work.mintalk.cm.http.ChatJavaScriptInterface;

/** ポイント購入ページと購入の記録. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private ChatServer server;
    private MainActivity activity;
    private TextView points;
    private WebView web;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
        // The BillingManager singleton outlives each test, so product IDs left pending by an
        // earlier test are cleared here; otherwise they could appear in the FirebaseMessaging log
        // the tests inspect.
        BillingManager.getInstance().getPendingProductIds().clear();
        activity = AppHost.signIn(server);
        activity.findViewById(R.id.tglPoint).performClick();
        // All three conditions are needed: the fragment may be shown before its WebView exists or
        // has loaded anything, and js() reads the interface from that WebView.
        assertTrue(waitFor(() -> shown(activity) instanceof PurchaseWebFragment && web() != null
                && shadowOf(web()).getLastLoadedUrl() != null));
        web = web();
        points = activity.findViewById(R.id.tvPoint);
    }

    @After
    public void stop() {
        server.stop();
    }

    private WebView web() {
        return activity.findViewById(R.id.webview);
    }

    private ChatJavaScriptInterface js() {
        return (ChatJavaScriptInterface) shadowOf(web).getJavascriptInterface("jsinterface");
    }

    /** ストアの応答 (0 なら買える, 7 なら持っていて未消費). */
    private static int query(String productId) {
        // A one-element array lets the lambda write the response code; it stays -1 if the callback
        // has not run by the time queryPurchase returns.
        int[] code = {-1};
        BillingManager.getInstance().queryPurchase(productId, c -> code[0] = c);
        return code[0];
    }

    private static Purchase purchase(String productId, String token) throws Exception {
        // The JSON holds only the product ID list and the token, and the signature is built from
        // the token, so equal arguments give equal JSON and signature.
        return new Purchase("{\"productIds\":[\"" + productId + "\"],\"purchaseToken\":\"" + token + "\"}", "sig-" + token);
    }

    @Test
    public void pointTabShowsPointsAndListPageAndPassesProductToBilling() throws Exception {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("30", points.getText().toString());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://app.example/chat_system//mobile_purchase/puroduct_item?mode=1&u="));
        assertEquals(UserSession.ProfileFields.userId, js().getId());
        js().launchPurchaseFlow("point_1000");
        shadowOf(Looper.getMainLooper()).idle();
        // The first FirebaseMessaging log entry carries the product handed to billing, which is
        // how the test sees that the page's request reached BillingManager.
        assertEquals("point_1000", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
        // 払われないので何も記録されない
        assertEquals("0", AppHost.ask(201, new Bundle()).getString("has_purchased"));
    }

    @Test
    public void purchaseIsRecordedConsumedAndCredited() throws Exception {
        BillingClient.deliverPurchase(purchase("point_300", "t300"));
        // Right after delivery the store still reports the product held; the label must then reach
        // 330, the 30 points shown at sign-in plus 300, and once consumed the store answers 0
        // again.
        assertEquals(7, query("point_300"));
        assertTrue(waitFor(() -> "330".equals(points.getText().toString())));
        assertTrue(waitFor(() -> query("point_300") == 0));
        assertTrue(waitFor(() -> UserSession.hasPurchased));
    }

    /** 記録済みの購入がまた届くと, サーバーは purchased "0" を返し, 何も消費せずポイントも増えない. */
    @Test
    public void purchaseDeliveredAgainIsNeitherCreditedNorConsumed() throws Exception {
        Purchase a = purchase("point_100", "t100");
        BillingClient.deliverPurchase(a);
        // 30 starting points plus 100 gives 130.
        assertTrue(waitFor(() -> "130".equals(points.getText().toString())));
        BillingClient.deliverPurchase(a);
        // Blanking the label means the next wait passes only once the app writes it again after
        // the duplicate delivery; a second credit would show 230 instead of 130.
        points.setText("");
        assertTrue(waitFor(() -> "130".equals(points.getText().toString())));
        // 持ったままなのでストアは 7 を返し, 保留中の商品はログに出ない
        js().launchPurchaseFlow("point_100");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").isEmpty());
    }
}
