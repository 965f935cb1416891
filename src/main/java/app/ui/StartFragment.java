/*
 * Drives app start-up from the splash screen. initViews turns on splash mode and asks for the
 * profile with request 201. A 201 result saves the profile, starts the PopUpMonitor service when
 * it is not running, clears block data and replaces this screen with the message list. A 101
 * result saves the login and opens profile editing. On failure, response code 11 calls
 * refreshFcmToken with false and sends a new 101 login, while any other code shows the message and
 * closes the activity.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import work.mintalk.chat.BaseChatFragment;
import work.mintalk.chat.MessageListFragment;
import work.mintalk.chat.ProfileEditFragment;
import work.mintalk.chat.R;
import work.mintalk.cm.services.PopUpMonitor;

import chat.data.BlockManager;

import model.UserSession;

/**
 * チャットアプリ初回起動
 * Web API実行
 * アラート表示
 * 次画面の表示
 */
public class StartFragment extends BaseChatFragment {
    public StartFragment() {
    }

    /**
     * WebApi 成功
     * @param responseCode   レスポンスコード
     * @param msg            API指定メッセージ
     * @param json           JSONオブジェクト
     */
    @Override
    public void onResult(int requestId, int responseCode, String msg, JSONObject json) {
        super.onResult(requestId, responseCode, msg, json);
        // Only requests 101 and 201 are handled here; other results get only the superclass handling.
        switch(requestId){
            // 登録
            case 101:
                try {
                    // ログイン情報を保存
                    UserSession.saveLogin(json);

                    // 画面遷移プロフィール編集
                    ProfileEditFragment fragment = new ProfileEditFragment();
                    // If saving the login or switching screens throws, the catch closes the
                    // activity, so start-up never stays on this screen after a failed 101 result.
                    replaceFragment(fragment, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                    mainActivity.finish();
                }
                break;

            // プロフィール
            case 201:
                try {
                    // プロフィール情報を保存
                    UserSession.saveProfile(json);

                    // バックグランドでポップアップ監視を起動
                    if (!PopUpMonitor.isRunning()) {
                        Intent intent = new Intent(mainActivity, PopUpMonitor.class);
                        mainActivity.startService(intent);
                    }

                    // ブロックデータを初期化
                    BlockManager.getInstance().clear();

                    // 次画面の表示
                    // メッセージリスト
                    BaseChatFragment fragment = new MessageListFragment();
                    replaceFragment(fragment, false);

                    // FCMトークン送信 (画面切替の後: 切替で止まる通信に巻き込まれないように)
                    refreshFcmToken(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                    // Same rule as for 101: an exception from saving, starting the service or
                    // switching screens ends in mainActivity.finish().
                    mainActivity.finish();
                }
        }
    }

    /**
     * 通信エラー
     * @param responseCode   レスポンスコード
     * @param requestId   処理種別
     * @param msg         エラーメッセージ
     */
    @Override
    public void onFailure(int requestId, int responseCode, String msg) {
        super.onFailure(requestId, responseCode, msg);

        try {
            // Only response code 11 retries, by sending login request 101; its success then
            // reaches case 101 above, which opens profile editing rather than the message list.
            if(11 == responseCode) {
                // FCMトークン送信
                refreshFcmToken(false);

                // 再ログインする
                apiClient.requestCachedWithLoading(101, true, false);
            }
            else {
                // アラート表示
                showAlert(msg);
                // アプリ終了
                mainActivity.finish();
            }
        }
        catch(Exception ex) {
            // An exception while retrying or showing the alert is only logged, so the activity can
            // stay open in that case.
            ex.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiError.");
        }
    }

    @Override
    public int getLayoutId() { return R.layout.m100000fragment; }

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * The cached 201 request is the only action taken here; its result or failure decides the next
     * screen.
     */
    @Override
    public void initViews(final View view) {
        // ローディング表示
        mainActivity.setSplashMode(true);

        // API実行 プロフィール
        apiClient.requestCachedWithLoading(201, false, false);
    }
}
