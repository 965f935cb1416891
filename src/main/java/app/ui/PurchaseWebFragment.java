/*
 * Runs an in-app purchase screen. A WebView shows the purchase list page, while billing callbacks
 * and web API results carry each purchase through recording, a server check and consumption.
 * initViews sends request 103, whose result asks for 201; the 201 result saves the profile, shows
 * the points and loads the page. When billing reports a purchase, recordPurchase keeps it in
 * purchaseMap and sends 801. The 801 result lets handlePurchaseResult consume the purchase and
 * track revenue, then requests 201 again to refresh the points.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import billing.BillingManager;
import billing.PurchaseListener;

import util.AdjustCredentials;

import model.UserSession;

import work.mintalk.chat.BaseChatFragment;
import work.mintalk.chat.R;
import work.mintalk.cm.http.ChatJavaScriptInterface;

public class PurchaseWebFragment extends BaseChatFragment implements PurchaseListener {
    private WebView webView;
    private TextView pointsView;
    private AlertDialog loadingDialog = null;

    /**
     * Runs on the main looper and reacts only to messages whose what is 100, reading the product
     * id from the message's data bundle; initViews passes this handler to ChatJavaScriptInterface.
     */
    private static class PurchaseHandler extends Handler {
        PurchaseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                String productId = msg.getData().getString("product_id");

                // 購入状態を照会し、保留中の商品IDをログに出す
                BillingManager.getInstance().queryPurchase(productId, responseCode -> {
                    // Pending product ids are only logged, and only when the query reports
                    // response code 0 and isReady on the current billing state returns nonzero.
                    if(responseCode == 0 && BillingManager.getInstance().isReady(BillingManager.getInstance().getState()) != 0){
                        for(String item : BillingManager.getInstance().getPendingProductIds()){
                            Log.d("FirebaseMessaging", item);
                        }
                    }
                });
            }
        }
    }

    /**
     * Created in initViews on the main looper and shared with the JavaScript interface.
     */
    PurchaseHandler handler;

    /**
     * 購入中の商品
     */
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /**
     * 購入履歴を記録する
     * @param purchase
     */
    private void recordPurchase(Purchase purchase) {
        // 最後の商品IDを取得する。
        List<String> products = purchase.c();
        // Takes the last element of the list from c() as the product id; with three entries, index
        // is 2.
        int index = products.size() - 1;
        String productId = (String) purchase.c().get(index);

        // 購入した商品を記録する。購入後の消費処理に使用する。
        synchronized(this) {
            // Stored while locked on the fragment. The map is keyed by product id, so a second
            // purchase of the same product before its 801 result replaces the first, and
            // handlePurchaseResult removes the entry once it is consumed.
            purchaseMap.put(productId, purchase);
        }

        // 購入履歴を保存
        String message = "signature" + ":" + purchase.e() + "," + "json" + ":" + purchase.a().toString();
        Bundle params = new Bundle();
        params.putString("product_id", productId);
        params.putString("action_name", "google_purchase");
        params.putString("message", message);

        // リクエストを実行する。
        apiClient.requestWith(801, params);
    }


    /**
     * 消費商品の所有判定を実行する
     * @param json
     */
    private void handlePurchaseResult(JSONObject json) {
        try {
            String purchased = json.getString("purchased");
            // Any value other than the string "1" leaves the points, the map and billing
            // untouched.
            if(purchased.equals("1")) {
                UserSession.ProfileFields.points = json.getString("pt");
                pointsView.setText(UserSession.ProfileFields.points);
                String productId = json.getString("product_id");
                String prise = json.getString("price");

                // 購入した商品を消費ステータスへ変更する。
                if(purchaseMap.containsKey(productId)) {
                    Purchase purchase = purchaseMap.get(productId);
                    if(purchase != null) {
                        // Only a purchase recorded in this fragment's map is consumed; its entry
                        // is removed right after, so a repeated 801 result for the same product
                        // does nothing more.
                        BillingManager.getInstance().consumePurchase(purchase);
                        purchaseMap.remove(productId);

                        // 課金を記録する。
                        AdjustEvent event = new AdjustEvent(AdjustCredentials.purchaseEventToken);
                        // price must be a whole-number string: "480" tracks 480 JPY, while "480.5"
                        // throws NumberFormatException, caught below after the purchase was
                        // already consumed and removed, so no event is sent.
                        event.setRevenue(Integer.parseInt(prise), "JPY");
                        Adjust.trackEvent(event);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 購入完了時に購入履歴を記録する。
     */
    @Override
    public void onPurchased(Purchase purchase) {
        Log.e("CHAT", purchase.b());
        recordPurchase(purchase);
    }

    /**
     * WebApi 成功
     * @param responseCode   レスポンスコード
     * @param msg            API指定メッセージ
     * @param json           JSONオブジェクト
     */
    @Override
    public void onResult(int mask, int responseCode, String msg, JSONObject json) {
        super.onResult(mask, responseCode, msg, json);
        switch(mask){
            // プロフィール
            case 201: {
                try {
                    // プロフィール情報を保存
                    UserSession.saveProfile(json);

                    // 保有ポイントをセットする
                    pointsView.setText(UserSession.ProfileFields.points);

                    // The two page addresses differ only in which ChatJavaScriptInterface constant
                    // is appended; official mode picks the _O variant.
                    String address = "https://app.example/chat_system/" + ChatJavaScriptInterface.GOOGLE_PLAY_PURCHASE_LIST_URL;
                    if (UserSession.isOfficialMode) {
                        address = "https://app.example/chat_system/" + ChatJavaScriptInterface.GOOGLE_PLAY_PURCHASE_LIST_URL_O;
                    }
                    // 購入一覧ページを読み込む。
                    webView.loadUrl(address);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                }
            }
            break;
            case 103: {
                try {
                    // プロフィール情報を取得する。
                    apiClient.request(201);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                }
            }
            break;
            // プロミス購入履歴更新
            case 801: {
                try {
                    // 商品消費可否判定を実行する。
                    handlePurchaseResult(json);
                    // プロフィール情報を取得する。
                    apiClient.request(201);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                }
            }
            break;
        }
    }

    /**
     * 通信エラー
     * @param responseCode   レスポンスコード
     * @param mask        処理種別
     * @param msg         エラーメッセージ
     */
    @Override
    public void onFailure(int mask, int responseCode, String msg) {
        super.onFailure(mask, responseCode, msg);
    }

    @Override
    public int getLayoutId() {
        return R.layout.m_purchase_webview_activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // BillingManagerに自分自身をリスナーとして追加する。
        BillingManager.getInstance().addListener(this);
        BillingManager.getInstance().connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initViews(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setCancelable(false);
        builder.setView(R.layout.layout_loading_dialog);
        loadingDialog = builder.create();
        // The dialog cannot be cancelled and is shown before the page loads; PurchaseWebViewClient
        // shows it again when each page starts and dismisses it when each page finishes.
        loadingDialog.show();

        // WebViewの稼働設定をする。
        webView = view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // trueを設定して読み込んだページで、ワイドビューポートを使用できるようにする。
        webSettings.setUseWideViewPort(true);
        // ローカルキャッシュを無効にする。
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new PurchaseWebViewClient());
        // Created before the JavaScript interface, so the interface receives a non-null handler.
        handler = new PurchaseHandler(Looper.getMainLooper());

        // JavaScriptインターフェースを追加する。
        ChatJavaScriptInterface jsInterface = new ChatJavaScriptInterface(mainActivity.getApplicationContext(), handler);
        // Scripts in the loaded page reach jsInterface under the name jsinterface, which works
        // because JavaScript was enabled above.
        webView.addJavascriptInterface(jsInterface, "jsinterface");

        // タイトルの設定をする。
        pointsView = view.findViewById(R.id.tvPoint);
        setupWebToolbar(R.string.app_name, true, false, webView);

        // API実行
        apiClient.request(103);
    }

    private class PurchaseWebViewClient extends WebViewClient {
        public PurchaseWebViewClient() {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load every link itself rather than handing it to
            // another app.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadingDialog.isShowing() && loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingDialog.show();
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Calls the WebViewClient default, which cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only this older error callback logs anything; the request-based one above does
            // nothing.
            Log.d("FirebaseMessaging", "failingUrl=" + failingUrl);
        }
    }
}
