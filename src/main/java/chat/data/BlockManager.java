/*
 * Keeps the user's block list from web API request 517, and sends block, message and report
 * requests whose results go to a BlockListener. The singleton's constructor fetches the list once
 * on a background thread with sendSync; the other requests are asynchronous, and onResult routes
 * each response by its request code. Responses to 517 and 502 both replace blockedIds through
 * handleBlockListResponse, which isBlocked reads under the same monitor. initialize sets the
 * listener that every handled case in onResult calls, so it must run before any asynchronous
 * request is sent.
 */
package chat.data;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webapi.WebApiClient;

import work.mintalk.cm.common.ChatApplication;

public class BlockManager implements WebApiClient.ResultListener{
    private static final BlockManager instance = new BlockManager();

    WebApiClient apiClient;

    /**
     * Filled from each entry's "block_user" value. Duplicates are kept, and contains checks the
     * list one entry at a time.
     */
    ArrayList<String> blockedIds = new ArrayList<>();

    /**
     * The constructor takes the single permit, and fetchBlockList releases it after the first list
     * is handled.
     */
    private final Semaphore initLock  = new Semaphore(1);

    private BlockManager() {
        try {
            initLock.acquire();
            apiClient = new WebApiClient(null, this, ChatApplication.deviceId, ChatApplication.packageName, ChatApplication.platform);
            new Thread(() -> fetchBlockList()).start();
        }
        catch (Exception e) {
            e.printStackTrace();
            initLock.release();
        }
    }

    public static BlockManager getInstance() {
        return instance;
    }

    /**
     * @param json response of the web API
     * @return target_u_persons_id, or null if it cannot be read
     */
    private String parseTargetId(JSONObject json) {
        // Returns null when the key is missing or json is null, because the resulting exception is
        // caught.
        String targetId = null;
        try {
            targetId =  json.getString("target_u_persons_id");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetId;
    }

    private void fetchBlockList() {
        JSONObject jsonResult = apiClient.sendSync(517, new Bundle(), "", null);
        handleBlockListResponse(jsonResult);
        initLock.release();
    }

    public synchronized void clear() {
        blockedIds.clear();
    }

    public void refreshBlockList() {
        Bundle bundle = new Bundle();
        // The response arrives later in onResult under case 517.
        apiClient.requestWith(517, bundle);
    }

    @Override
    public void onResult(int requestCode, int resultCode, String err_msg, JSONObject jsonResult) {
        try {
            switch (requestCode) {
                case 517:{
                    handleBlockListResponse(jsonResult);
                    listener.onListRefreshed();
                    break;
                }
                // A block response is expected to carry the updated list under "list". If it lacks
                // one, handleBlockListResponse leaves blockedIds empty.
                case 502:{
                    handleBlockListResponse(jsonResult);
                    listener.onBlocked(parseTargetId(jsonResult));
                    break;
                }
                case 506:{
                    listener.onMessageSent(parseTargetId(jsonResult));
                    break;
                }
                case 903:{
                    listener.onReported(parseTargetId(jsonResult));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }

    @Override
    public void onFailure(int requestCode, int resultCode, String err_msg) {
    }

    public synchronized boolean isBlocked(String id) {
        return blockedIds.contains(id);
    }

    /**
     * Clears before parsing, so a null or malformed response results in an empty list rather than
     * the old one.
     */
    public synchronized void handleBlockListResponse(JSONObject jsonResult) {
        try {
            clear();
            if (jsonResult != null) {
                parseBlockList(jsonResult.getJSONArray("list"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears again so that a direct call also replaces the list instead of adding to it.
     */
    public void parseBlockList(JSONArray list) throws JSONException {
        clear();
        for (int i = 0; i < list.length(); i++) {
            blockedIds.add(list.getJSONObject(i).getString("block_user"));
        }
    }

    // ---------------------------------------------------------------
    // UI
    // ---------------------------------------------------------------

    // リスナー
    public interface BlockListener {
        void onReported(String personId);
        void onListRefreshed();
        void onMessageSent(String personId);
        void onBlocked(String personId);
    }

    BlockListener listener;

    /**
     * Always sends message_type "5"; the result comes back as request 502.
     */
    public void blockUser(String personId) {
        Bundle bundle = new Bundle();
        bundle.putString("message_type", "5");
        bundle.putString("target_id", personId);
        apiClient.requestWith(502, bundle);
    }

    public void sendMessage(String message_type, String target_id) {
        Bundle bundle = new Bundle();
        bundle.putString("message_type", message_type);
        bundle.putString("target_id", target_id);
        apiClient.requestWith(506, bundle);
    }

    public void reportUser(String personId) {
        Bundle bundle = new Bundle();
        // The report uses the key "target_u_persons_id", while block and message requests use
        // "target_id".
        bundle.putString("target_u_persons_id", personId);
        apiClient.requestWith(903, bundle);
    }

    public void initialize(Context context, BlockListener listener) {
        // Replaces the client built in the constructor with one created from this Context, and all
        // later requests use it.
        apiClient = new WebApiClient(context, this, ChatApplication.deviceId, ChatApplication.packageName, ChatApplication.platform);
        this.listener = listener;
    }
}
