/*
 * Test helpers that run the app against a local ChatServer. startServer fixes the device ID and
 * points baseUrl at the server. signIn registers and names the device through ask() before
 * launching MainActivity. waitFor keeps idling the main looper so that posted work and replies get
 * processed. ask() sends the app's own device ID, package name and platform, so the server treats
 * its requests as the app's.
 */
package work.mintalk.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chatserver.ChatServer;

import work.mintalk.cm.common.ChatApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import webapi.WebApiClient;

/**
 * テスト用のホスト: 代役のチャットサーバーを 127.0.0.1 で起動し、MainActivity を Robolectric 上で動かす。
 */
public final class AppHost {
    private AppHost() {
    }

    /** サーバーを起動し、アプリの接続先をそこへ向ける。Robolectric に無い端末の ANDROID_ID はホストが与える。 */
    public static ChatServer startServer() throws Exception {
        // Set before any client is built, because WebApiClient copies the device ID in its
        // constructor.
        ChatApplication.deviceId = "0123456789abcdef";
        ChatServer server = ChatServer.start(0);
        WebApiClient.baseUrl = server.url();
        return server;
    }

    /** 端末を登録 (101) し名前を付けて (202) から起動し, 会話一覧が出た MainActivity を返す. */
    public static MainActivity signIn(ChatServer server) throws Exception {
        // Set again here because the static baseUrl may have changed since startServer.
        WebApiClient.baseUrl = server.url();
        ask(101, new Bundle());
        Bundle name = new Bundle();
        name.putString("name", "テスト");
        ask(202, name);
        MainActivity activity = launch();
        // The result of waitFor is ignored, so the activity is returned even if the wait timed
        // out.
        waitFor(() -> shown(activity) instanceof MessageListFragment);
        return activity;
    }

    /** アプリと同じ端末 ID で要求を送り, 返信の data (エラーなら null) を返す. サーバーの状態を見るのにも使う. */
    public static JSONObject ask(int code, Bundle params) throws Exception {
        // One-element arrays let the anonymous listener store results, since captured locals must
        // be effectively final.
        JSONObject[] reply = {null};
        boolean[] done = {false};
        new WebApiClient(RuntimeEnvironment.getApplication(), new WebApiClient.ResultListener() {
            public void onResult(int c, int result, String message, JSONObject data) { reply[0] = data; done[0] = true; }
            // A failure ends the wait but leaves reply null, so the caller gets null.
            public void onFailure(int c, int error, String message) { done[0] = true; }
        }, ChatApplication.deviceId, ChatApplication.packageName, ChatApplication.platform).requestWith(code, params);
        waitFor(() -> done[0]);
        return reply[0];
    }

    public static MainActivity launch() {
        // Robolectric's setup() takes the activity through create, start and resume before
        // returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** メインルーパーを回しながら、条件が成り立つまで (最長 10 秒) 待つ。 */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles before each check and returns false after 10 s instead of throwing.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** 見えている TextView (ボタンを含む) の文字を画面の順に集める。 */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Walks depth-first in child index order, and that order is what counts as screen
            // order here.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
