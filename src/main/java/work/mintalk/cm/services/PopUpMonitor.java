/*
 * A started service that polls request code 600 and opens MPopUpActivityDialog whenever a reply's
 * data carries a non-empty message. onCreate builds the client and posts the first check right
 * away. Each check then posts the next one on the main looper. onDestroy stops the loop and
 * releases the client.
 */
package work.mintalk.cm.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

import webapi.WebApiClient;
import work.mintalk.chat.MPopUpActivityDialog;
import work.mintalk.cm.common.ChatApplication;

/**
 * ポップアップ監視。起動中は一定間隔でサーバにポップアップ文言を問い合わせ（600）、
 * 文言があれば MPopUpActivityDialog で表示する。
 */
public class PopUpMonitor extends Service implements WebApiClient.ResultListener {
    /**
     * The delay after each request before the next one: 60 * 1000 = 60000 ms.
     */
    public static final long INTERVAL_MS = 60 * 1000;

    /**
     * Static, so isRunning() reports the state across instances. onCreate sets it and onDestroy
     * clears it.
     */
    private static boolean running = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebApiClient apiClient;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            apiClient.request(600);
            // Rescheduling does not wait for the reply, so a failed or slow reply never stops the
            // polling.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        apiClient = new WebApiClient(this, this, ChatApplication.deviceId, ChatApplication.packageName, ChatApplication.platform);
        handler.post(check);
    }

    @Override
    public void onDestroy() {
        running = false;
        // The pending check is removed before release(), so no new request starts on a released
        // client.
        handler.removeCallbacks(check);
        apiClient.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that cannot be bound.
        return null;
    }

    @Override
    public void onResult(int requestId, int result, String message, JSONObject data) {
        // Reads message from data, not from the message parameter. request(600) uses no cache, so
        // every popup comes from a fresh reply.
        String popUp = data.optString("message");
        if (requestId == 600 && !popUp.isEmpty()) {
            Intent intent = new Intent(this, MPopUpActivityDialog.class);
            // Required because an Activity is started from a Service context, which has no task of
            // its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("result_message", popUp);
            startActivity(intent);
        }
    }

    /**
     * Failures are ignored; the next scheduled check simply tries again.
     */
    @Override
    public void onFailure(int requestId, int error, String message) {
    }
}
