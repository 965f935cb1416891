/*
 * Each call builds an ApiRequest, tags it with this client and adds it to
 * ChatApplication.requestQueue. The reply returns through answer(), which unpacks the envelope,
 * updates UserSession or the prefs cache, and then calls the listener. Cached calls go through
 * sendWithLoading: it works out the key with keyOf, which also records the key in lastKeys, and
 * moves the cache lookup onto the main-thread handler. saveCache relies on keyOf having run for
 * that code first. release() cancels tagged requests, drops work posted to the handler and closes
 * the shared progress dialog.
 */
package webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import model.UserSession;
import work.mintalk.cm.common.ChatApplication;

/**
 * サーバー API の呼び出し. 要求コード code と Bundle の値を, 端末 ID などと一緒にフォーム
 * (ファイル付きは multipart/form-data) で POST {baseUrl}api.php へ送る. 返信は
 * {"result": int, "error": int, "message": str, "data": {...}} で, メインスレッドで listener に渡す:
 * error が 0 でないか, サーバーに届かないときは onFailure(code, error, message), ほかは
 * onResult(code, result, message, data). result 1 (強制アップデート) は data の update_url を,
 * 2 (終了メッセージ) は data の user_ids を UserSession に入れる.
 * useCache を取る呼び方は, 返信の data を SharedPreferences "myprefs" の, コードとパラメータ値を
 * キー名順に "_" でつないだキー (500 に section 0 なら "500_0") に保存し, useCache が true で保存が
 * あれば送らずにそれで答える.
 */
public class WebApiClient {

    /** サーバーのベース URL. System property "chat.server.url" で差し替える (末尾は "/"). */
    public static String baseUrl = System.getProperty("chat.server.url", "https://app.example/chat_system/");

    /**
     * Used both in the Content-Type header and in getBody, so the two must stay the same.
     */
    private static final String BOUNDARY = "chat-api-boundary-5c1e";

    public interface ResultListener {
        void onResult(int code, int result, String message, JSONObject data);
        void onFailure(int code, int error, String message);
    }

    private final Context context;
    private final ResultListener listener;
    private final String deviceId;
    private final String packageName;
    private final String platform;
    /**
     * Runs the deferred cache checks on the main looper; release() clears everything posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // コードごとに最後に使ったキャッシュのキー (saveCache の書き先)
    private final Map<Integer, String> lastKeys = new HashMap<>();
    /**
     * One dialog shared by all requests from this client: a second loading request reuses it, and
     * the first reply or error dismisses it.
     */
    private ProgressDialog progress;

    public WebApiClient(Context context, ResultListener listener, String deviceId, String packageName, String platform) {
        this.context = context;
        this.listener = listener;
        this.deviceId = deviceId;
        this.packageName = packageName;
        this.platform = platform;
    }

    public void request(int code) {
        requestWith(code, new Bundle());
    }

    /**
     * With an empty Bundle the cache key is just the code, for example "600".
     */
    public void request(int code, boolean useCache) {
        sendWithLoading(code, new Bundle(), useCache, false);
    }

    public void requestCachedWithLoading(int code, boolean useCache, boolean loading) {
        sendWithLoading(code, new Bundle(), useCache, loading);
    }

    /**
     * Goes straight to the network with no file, no dialog and no cache key, so the reply is never
     * saved.
     */
    public void requestWith(int code, Bundle params) {
        send(code, params, null, null, false);
    }

    public void sendCached(int code, Bundle params, boolean useCache) {
        sendWithLoading(code, params, useCache, false);
    }

    public void sendWithLoading(int code, Bundle params, boolean useCache, boolean loading) {
        // Worked out now rather than inside the posted task, so lastKeys points at this key at
        // once and a saveCache(code, ...) made before the reply writes here.
        String key = keyOf(code, params);
        // 保存は答えを渡すときに見る: それまでに clearCache されていれば送る
        handler.post(() -> {
            JSONObject cached = useCache ? cached(key) : null;
            if (cached != null) {
                // A cached answer reports result 0 and an empty message, and it skips the
                // UserSession updates and the dialog.
                listener.onResult(code, 0, "", cached);
            } else {
                // Passing the key makes answer() store a successful reply under it, even when
                // useCache was false.
                start(code, params, null, null, loading, key);
            }
        });
    }

    /** name と data のファイルを付けて送る. 最後の boolean は読み込み中の表示. */
    public void send(int code, Bundle params, String name, byte[] data, boolean loading) {
        start(code, params, name, data, loading, null);
    }

    public void requestFile(int code, Bundle params, File file) {
        // Reads the whole file into memory first. On a read error, onFailure runs right away on
        // the caller's thread with error -1, and nothing is sent.
        byte[] data = new byte[(int) file.length()];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(data);
        } catch (IOException e) {
            listener.onFailure(code, -1, e.toString());
            return;
        }
        send(code, params, file.getName(), data, false);
    }

    /**
     * 返信を待って data を返す (メインスレッドでは呼ばない). エラーや届かないときは null.
     */
    public JSONObject sendSync(int code, Bundle params, String name, byte[] data) {
        // The future serves as both the listener and the error listener, so get() either returns
        // the parsed reply or throws.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // No tag is set, so release() does not cancel this request.
        ChatApplication.requestQueue.add(new ApiRequest(code, params, name, data, future, future));
        try {
            JSONObject reply = future.get();
            // An error envelope and a reply without a data object both give null.
            return reply.optInt("error") == 0 ? reply.optJSONObject("data") : null;
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject loadCachedResponse(int code, Bundle params) {
        // Reads the saved data without using the network. Through keyOf it also updates the
        // lastKeys entry for this code.
        return cached(keyOf(code, params));
    }

    private JSONObject cached(String key) {
        try {
            String saved = prefs().getString(key, null);
            // Saved text that is not valid JSON counts as no cache instead of being thrown.
            return saved == null ? null : new JSONObject(saved);
        } catch (JSONException e) {
            return null;
        }
    }

    /** code の最後のパラメータが指すキーに保存する. */
    public void saveCache(int code, JSONObject data) {
        // If keyOf has never run for this code, the key falls back to the bare code, for example
        // "500".
        String key = lastKeys.containsKey(code) ? lastKeys.get(code) : String.valueOf(code);
        prefs().edit().putString(key, data.toString()).apply();
    }

    /** code の保存をパラメータによらずすべて消す. */
    public void clearCache(int code) {
        SharedPreferences.Editor editor = prefs().edit();
        // A key must equal the code or start with the code plus an underscore, so clearCache(50)
        // leaves "500" and "500_0" alone.
        for (String key : prefs().getAll().keySet()) {
            if (key.equals(String.valueOf(code)) || key.startsWith(code + "_")) editor.remove(key);
        }
        editor.apply();
    }

    /** 送信中の要求と, まだ渡していない返信を取り消す. */
    public void release() {
        ChatApplication.requestQueue.cancelAll(this);
        // A null token removes every pending callback, including cache answers still queued by
        // sendWithLoading.
        handler.removeCallbacksAndMessages(null);
        hideProgress();
    }

    // キャッシュのキー. code の最後のキーとして覚える
    private String keyOf(int code, Bundle params) {
        StringBuilder key = new StringBuilder().append(code);
        // Sorting the names makes the key independent of Bundle order: {b=2, a=1} under code 500
        // gives "500_1_2". Only the values go into the key, so {a=1} and {z=1} share one.
        for (String name : new TreeSet<>(params.keySet())) {
            key.append('_').append(params.get(name));
        }
        lastKeys.put(code, key.toString());
        return key.toString();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("myprefs", Context.MODE_PRIVATE);
    }

    private void hideProgress() {
        if (progress != null) progress.dismiss();
        progress = null;
    }

    private void start(int code, Bundle params, String name, byte[] data, boolean loading, String cacheKey) {
        // The dialog needs an Activity window, so a Service or Application context never shows it.
        if (loading && progress == null && context instanceof Activity) {
            progress = ProgressDialog.show(context, null, null, true);
        }
        ApiRequest request = new ApiRequest(code, params, name, data, reply -> answer(code, reply, cacheKey), error -> {
            hideProgress();
            // Transport and parse failures all become error -1 with a fixed message, and the
            // Volley error itself is not passed on.
            listener.onFailure(code, -1, "通信エラーが発生しました");
        });
        // The tag lets release() cancel this request through cancelAll(this).
        request.setTag(this);
        ChatApplication.requestQueue.add(request);
    }

    private void answer(int code, JSONObject reply, String cacheKey) {
        hideProgress();
        int error = reply.optInt("error");
        int result = reply.optInt("result");
        String message = reply.optString("message");
        JSONObject data = reply.optJSONObject("data");
        // Missing data becomes an empty object, so the listener never receives null data.
        if (data == null) data = new JSONObject();
        // An error reply is never cached and skips the UserSession updates.
        if (error != 0) {
            listener.onFailure(code, error, message);
            return;
        }
        // Results 1 and 2 are delivered but not cached; only other results are saved under
        // cacheKey.
        if (result == 1) {
            UserSession.updateUrl = data.optString("update_url");
        } else if (result == 2) {
            UserSession.closingUserIds = data.optString("user_ids");
        } else if (cacheKey != null) {
            prefs().edit().putString(cacheKey, data.toString()).apply();
        }
        listener.onResult(code, result, message, data);
    }

    /**
     * 1 回の API 要求. ファイルがなければ Volley 標準の URL エンコードのフォーム, あれば multipart.
     */
    private class ApiRequest extends Request<JSONObject> {
        /**
         * HashMap order decides the order of the fields in both the urlencoded and the multipart
         * body.
         */
        private final Map<String, String> fields = new HashMap<>();
        private final String name;
        private final byte[] data;
        private final Response.Listener<JSONObject> onReply;

        ApiRequest(int code, Bundle params, String name, byte[] data, Response.Listener<JSONObject> onReply, Response.ErrorListener onError) {
            super(Method.POST, baseUrl + "api.php", onError);
            // Every Bundle value is turned into a string, so a null value is sent as the text
            // "null".
            for (String key : params.keySet()) fields.put(key, String.valueOf(params.get(key)));
            // Put after the params, so these four fixed fields override any param of the same
            // name.
            fields.put("code", String.valueOf(code));
            fields.put("device_id", deviceId);
            fields.put("package_name", packageName);
            fields.put("platform", platform);
            this.name = name;
            this.data = data;
            this.onReply = onReply;
            // Turns off Volley's own response cache, so only this class's prefs cache applies.
            setShouldCache(false);
        }

        @Override
        protected Map<String, String> getParams() {
            return fields;
        }

        @Override
        public String getBodyContentType() {
            return data == null ? super.getBodyContentType() : "multipart/form-data; boundary=" + BOUNDARY;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Without a file, super.getBody() encodes getParams() as a urlencoded form.
            if (data == null) return super.getBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            StringBuilder head = new StringBuilder();
            // Each field becomes its own part with no Content-Type header, followed by one part
            // named file that holds the bytes.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(field.getKey())
                        .append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
            }
            head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(name)
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
            byte[] end = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
            body.write(start, 0, start.length);
            body.write(data, 0, data.length);
            body.write(end, 0, end.length);
            return body.toByteArray();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes the body as UTF-8 regardless of the response's charset header. The null
                // cache entry goes with setShouldCache(false).
                return Response.success(new JSONObject(new String(response.data, StandardCharsets.UTF_8)), null);
            } catch (JSONException e) {
                // A body that is not JSON goes to the error listener, which start() reports as
                // error -1.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject reply) {
            onReply.onResponse(reply);
        }
    }
}
