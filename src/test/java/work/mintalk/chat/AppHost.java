package work.mintalk.chat;

import static org.robolectric.Shadows.shadowOf;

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

import org.robolectric.Robolectric;

import webapi.WebApiClient;

/**
 * テスト用のホスト: 代役のチャットサーバーを 127.0.0.1 で起動し、MainActivity を Robolectric 上で動かす。
 */
public final class AppHost {
    private AppHost() {
    }

    /** サーバーを起動し、アプリの接続先をそこへ向ける。Robolectric に無い端末の ANDROID_ID はホストが与える。 */
    public static ChatServer startServer() throws Exception {
        ChatApplication.deviceId = "0123456789abcdef";
        ChatServer server = ChatServer.start(0);
        WebApiClient.baseUrl = server.url();
        return server;
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** メインルーパーを回しながら、条件が成り立つまで (最長 10 秒) 待つ。 */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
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
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
