/*
 * Base class for the chat screens of an app hosted by MainActivity. On attach it stores the
 * activity in a static field and creates a WebApiClient whose results come back to this fragment
 * through onResult and onFailure; subclasses supply the layout id and bind their widgets in
 * initViews. It also provides HTML-capable dialogs, fragment replacement inside the activity's
 * container, toolbar setup on the activity's shared views, and an image-attach permission flow.
 * Chat lists are kept in the client's cached responses as a JSON "list" array, converted with
 * Gson, and edited by incoming messages and unread-flag clearing. The Firebase push token and GPS
 * updates go to the server as request 202, whose response is saved as the user profile.
 */
package work.mintalk.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.MessageItem;
import model.UserSession;
import app.ui.PurchaseWebFragment;
import webapi.WebApiClient;
import work.mintalk.cm.common.ChatApplication;

public abstract class BaseChatFragment extends Fragment implements WebApiClient.ResultListener {

    /**
     * Static, so every instance shares it and it always holds the activity from the most recent
     * onAttach.
     */
    protected static MainActivity mainActivity = null;

    /**
     * Created in onAttach with this fragment as its result listener, and released in onPause.
     */
    protected WebApiClient apiClient;
    /**
     * Failure dialogs in onFailure appear only while this is true; nothing in this class ever sets
     * it to false.
     */
    protected boolean firstLoad = true;

    /**
     * Layout resource that onCreateView inflates before it calls initViews.
     */
    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity)context;
        // A new client is built on every attach, using app-wide device, package and platform
        // values.
        apiClient = new WebApiClient(mainActivity, this, ChatApplication.deviceId, ChatApplication.packageName, ChatApplication.platform);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Hides the soft keyboard, then makes the window pan instead of resize when the keyboard
        // opens, so the fragment layout keeps its size.
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Runs before the view is returned, so subclasses can look up and wire widgets in the
        // inflated tree.
        initViews(view);
        return view;
    }

    /**
     * On API 30 and later it subtracts the left and right system-bar insets from the window
     * bounds, for example 2400 - 0 - 126 = 2274 in landscape with a 126-pixel navigation bar on
     * the right. Older versions use the display's widthPixels.
     */
    public static int getScreenWidth(Activity activity) {
        // api level が30以上かどうか判定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            // Ignoring visibility means the bar insets are subtracted even while the bars are
            // hidden.
            Insets insets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return metrics.getBounds().width()
                    - insets.left
                    - insets.right;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The client is released whenever the fragment leaves the foreground.
        apiClient.release();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onResult(int requestId, int result, String message, JSONObject data) {
        try{
            // Result 1 shows the forced-update dialog and result 2 a server message that may close
            // the app. Any other result is a normal response.
            switch (result){
                case 1:  // 強制アップデート
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens UserSession.updateUrl in a viewing activity, then finishes the
                            // current activity.
                            Uri uri = Uri.parse( UserSession.updateUrl );
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mainActivity.startActivity(intent);
                            mainActivity.finish();
                        }
                    };
                    showDialog(getString(R.string.dialog_message_force_update), dialogListener);
                    break;
                case 2:
                    showDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ユーザーIDが未設定、またはリストに含まれていれば閉じる
                            boolean is_contain = false;
                            // The limit of -1 keeps trailing empty entries, so "12,34," splits
                            // into "12", "34" and "".
                            String[] users = UserSession.closingUserIds.split(",", -1);
                            for(String user_id : users){
                                if(user_id.equals(UserSession.ProfileFields.userId)){
                                    is_contain = true;
                                    break;
                                }
                            }
                            // The activity finishes only when no user id is set or the id appears
                            // in the closing list. Otherwise the dialog just closes.
                            if(UserSession.ProfileFields.userId.isEmpty() || is_contain){
                                mainActivity.finish();
                            }
                        }
                    });
                    break;
                default:
                    // A request 202 response carries profile data, which is saved before any
                    // message is shown.
                    if(requestId == 202){
                        UserSession.saveProfile(data);
                    }
                    // Only a non-empty message is shown.
                    if(!message.isEmpty()){
                        showAlert(message);
                    }
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }

    @Override
    public void onFailure(int requestId, int error, String message) {
        try{
            // Failures are shown only while firstLoad is true.
            if(firstLoad){
                // Error 14 offers to open the purchase page, error 11 shows nothing, and every
                // other error shows its message.
                if(14 == error){
                    // The positive button replaces this screen with PurchaseWebFragment and adds
                    // it to the back stack.
                    showCustomDialog(message, "購入", "キャンセル", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 購入ページを開く
                            replaceFragment(new PurchaseWebFragment(), true);
                        }
                    });
                }else if(11 != error){
                    showAlert(message);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiError.");
        }
    }

    protected abstract void initViews(View parentView);

    /**
     * A null or empty message shows no dialog.
     */
    protected void showAlert(final String message){
        if(null != message && !"".equals(message)) showDialog(message, null);
    }

    /**
     * The message is parsed as legacy-mode HTML and placed in a TextView with LinkMovementMethod,
     * so its links can be tapped. The dialog cannot be cancelled, so only its single button closes
     * it.
     */
    protected void showDialog(final String message, final DialogInterface.OnClickListener listener){
        // message内のURLをクリックできるようにする（htmlタグ解釈する）
        if(null == listener){
            DialogInterface.OnClickListener tempListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            // A no-op listener replaces null and the method calls itself once, so the dialog
            // always gets its close button.
            showDialog(message, tempListener); return;
        }
        Spanned styledMessage = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY);
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        TextView textView = new TextView(mainActivity);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTextColor(Color.BLACK);
        textView.setText(styledMessage);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        lp.setMargins(10, 10, 10, 10);
        linearLayout.addView(textView, lp);

        // With setCancelable(false), back and outside touches leave the dialog open.
        new AlertDialog.Builder(mainActivity)
                .setView(linearLayout)
                .setPositiveButton("閉じる", listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Uses fixed yes and no labels and runs the listener only for yes.
     */
    protected void showYesNoDialog(String message, DialogInterface.OnClickListener listener){
        showCustomDialog(message, "はい", "いいえ", listener);
    }

    /**
     * The negative button's empty listener only dismisses the dialog. This dialog can also be
     * cancelled with back or an outside touch.
     */
    protected void showCustomDialog(String message, String posi_text, String nega_text, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(mainActivity)
                .setMessage(message)
                .setPositiveButton(posi_text, listener)
                .setNegativeButton(nega_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Swaps whatever is in R.id.container for the given fragment through the parent manager. With
     * the back stack, back returns to the previous screen.
     */
    protected void replaceFragment(Fragment fragment, boolean need_to_back_stack){
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment);
        if(need_to_back_stack){ft.addToBackStack(null);}
        ft.commit();
    }

    /**
     * The token arrives asynchronously, and handleFcmToken runs when the task completes,
     * successfully or not.
     */
    public void refreshFcmToken(final boolean isSendPush){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> handleFcmToken(isSendPush, task));
    }

    private void handleFcmToken(final boolean isSendPush, Task<String> task) {
        // On failure it only logs, leaving UserSession.pushNotificationId unchanged.
        if (!task.isSuccessful()) {
            Log.w("FIREBASE", "getInstanceId failed.", task.getException());
            return;
        }
        // Firebaseデバイス識別ID（token）
        String token = task.getResult() == null ? "" : task.getResult();
        // A null result is stored as an empty string, and sendPushToken skips an empty token.
        UserSession.pushNotificationId = token;
        if(isSendPush){
            // サーバーに反映させる
            sendPushToken(token);
        }
        Log.i("FIREBASE", "[CALLBACK] Token received.");
    }

    private void sendPushToken(final String token){
        // Sends request 202; its response is saved as the profile in the default branch of
        // onResult.
        if(!"".equals(token)){
            final Bundle params = new Bundle();
            params.putString("push_notification_id", token);
            apiClient.requestWith(202, params);
        }
    }

    /**
     * Loads the cached list fresh on every call and searches it in order, returning the first
     * matching index or -1. target_id must not be null.
     */
    public int indexOfTarget(int category, Bundle params, String target_id){
        List<MessageItem> itemList = loadChatList(category, params);
        for(int i = 0; i < itemList.size(); i++){
            if(target_id.equals(itemList.get(i).targetId)){
                return i;
            }
        }
        return -1;  // 見つからない
    }

    /**
     * A message from a target already in the list moves that entry to the top with the new text,
     * unread flag "1" and the current HH:mm time. An unknown target other than "0" gets a new
     * entry at the top, built from the payload fields. The list is then written back. A missing
     * JSON key aborts before saving.
     */
    public void handleIncomingMessage(int category, Bundle params, JSONObject data, String latest_comment){
        try{
            // 1. Insert into target list
            String targetId = data.getString("target_id");
            List<MessageItem> itemList = loadChatList(category, params);
            boolean is_in_list = false; int index_target = -1;
            if(null != itemList){
                for(int i = 0; i < itemList.size(); i++){
                    MessageItem item = itemList.get(i);
                    if(targetId.equals(item.targetId)){
                        is_in_list = true;
                        index_target = i;
                        break;
                    }
                }
                if(is_in_list){
                    // 該当IDがある場合はその情報を上位に持ってくる
                    MessageItem item = itemList.get(index_target);
                    // Removing and re-inserting at index 0 reorders the list: [A, B, C] with a
                    // message for C becomes [C, A, B].
                    itemList.remove(index_target);
                    item.lastMessage = latest_comment;
                    item.unreadFlag = "1";  // 未読
                    // The time is formatted in the device's default time zone and holds only hours
                    // and minutes.
                    item.time = new SimpleDateFormat("HH:mm").format(new Date());
                    itemList.add(0, item);
                }
            }
            // Target id "0" never gets a new entry.
            if(!is_in_list && !targetId.equals("0")){
                String msg_type = data.getString("message_type");
                String target_nickname = data.getString("name");
                String target_age = data.getString("age");
                String target_city = data.getString("city");
                String target_pref = data.getString("pref");
                String target_self_intro = data.getString("self_intro");
                String target_sex = data.getString("sex");
                String target_img = data.getString("target_image_url");
                // Every key read here must be present, or JSONException skips the whole update.
                String area_name = data.getString("area");
                // 相手情報リストに追加する（クライアント側で勝手に組み立てる）
                MessageItem item = new MessageItem();
                item.messageType = Integer.parseInt(msg_type);
                item.targetId = targetId;
                item.sex = target_sex;
                item.name = target_nickname;
                item.age = target_age;
                item.unreadFlag = "1";  // 未読
                item.lastMessage = latest_comment;
                item.city = target_city;
                item.pref = target_pref;
                item.selfIntro = target_self_intro;
                item.time = new SimpleDateFormat("HH:mm").format(new Date());
                item.avatarUrl = target_img;
                item.area = area_name;
                itemList.add(0, item);
            }
            // Saving does nothing unless a cached response already exists for this category and
            // params.
            saveChatList(category, params, itemList);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when there is no cached response or it has no "list" array, since the
     * JSONException is caught and the initial empty list is returned.
     */
    public List<MessageItem> loadChatList(int category, Bundle params){
        List<MessageItem> items = new ArrayList<>();
        try {
            JSONObject chatData = apiClient.loadCachedResponse(category, params);
            if(null != chatData){
                com.google.gson.Gson gson = new com.google.gson.Gson();
                JSONArray jsonArray = chatData.getJSONArray("list");
                // The anonymous TypeToken subclass keeps the generic type List<MessageItem>, which
                // erasure would otherwise hide from Gson.
                Type collectionType = new com.google.gson.reflect.TypeToken<List<MessageItem>>(){}.getType();
                items = gson.fromJson(jsonArray.toString(), collectionType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Rewrites only the "list" member of the existing cached response and keeps its other fields.
     * It does nothing when no cache exists or items is null.
     */
    public void saveChatList(int category, Bundle params, List<MessageItem> items){
        try{
            JSONObject chatData = apiClient.loadCachedResponse(category, params);
            if(null != chatData && null != items){
                com.google.gson.Gson gson = new com.google.gson.Gson();
                JSONArray jsonArray = new JSONArray(gson.toJson(items));
                chatData.remove("list");
                chatData = chatData.put("list", jsonArray);
                apiClient.saveCache(category, chatData);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sets up the toolbar with refresh, back and settings hidden, then shows refresh and back
     * again, wired to the given WebView.
     */
    protected void setupWebToolbar(int title_id, boolean has_bottom_menu, boolean has_refresh, final WebView webView){
        applyToolbar(title_id, has_bottom_menu, false, false, false, null);
        final ImageButton refreshButton = mainActivity.findViewById(R.id.btnRefresh);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        // Replaces the back listener set by applyToolbar. Back first walks the WebView's history
        // and pops the fragment only when there is no page to return to.
        final ImageButton backButton = mainActivity.findViewById(R.id.btnBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.canGoBack()){
                    webView.goBack();
                }else{
                    getParentFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Same as applyToolbar with no reload listener.
     */
    protected void setupToolbar(int commonTitle, boolean bottomMenuVisible, boolean has_refresh, boolean has_back, boolean has_setting){
        applyToolbar(commonTitle, bottomMenuVisible, has_refresh, has_back, has_setting, null);
    }

    /**
     * All toolbar views belong to the activity, so each call resets what the previous screen set
     * up. A title of -1 hides the top menu, and a title of 0 leaves the title text empty.
     */
    protected void applyToolbar(int commonTitle, boolean bottomMenuVisible, boolean has_refresh, boolean has_back, boolean has_setting, View.OnClickListener reloadListener){
        mainActivity.findViewById(R.id.llTopMenu).setVisibility(-1 == commonTitle ? View.GONE : View.VISIBLE);
        ((TextView)mainActivity.findViewById(R.id.tvLogo)).setText(0 == commonTitle ? "" : mainActivity.getString(commonTitle));
        mainActivity.findViewById(R.id.llBottomMenu).setVisibility(bottomMenuVisible ? View.VISIBLE : View.GONE);
        mainActivity.findViewById(R.id.btnRefresh).setVisibility(has_refresh ? View.VISIBLE : View.GONE);
        mainActivity.findViewById(R.id.btnBack).setVisibility(has_back ? View.VISIBLE : View.GONE);
        // The back button always pops the parent back stack here; setupWebToolbar overrides this
        // afterwards.
        mainActivity.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentFragmentManager().popBackStack();
            }
        });
        // 設定ボタンの設置と、掛からないボタンは見えなくする
        ImageButton settingsButton = mainActivity.findViewById(R.id.btnSetting);
        // The image is cleared and the settings drawable is set as the background, so the button
        // shows only that drawable.
        settingsButton.setImageDrawable(null);
        settingsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.m_btn_setting, null));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                replaceFragment(new SettingsFragment(), true);
            }
        });
        // INVISIBLE keeps the button's layout space when it is hidden, unlike GONE.
        mainActivity.findViewById(R.id.btnSetting).setVisibility(has_setting ? View.VISIBLE : View.INVISIBLE);
        // setupToolbar and setupWebToolbar both pass null here.
        mainActivity.setRefreshListener(reloadListener);
    }

    /**
     * The permission checked is READ_MEDIA_IMAGES on API 33 and later and READ_EXTERNAL_STORAGE
     * below that. Without it, the permission request is launched, with a toast when a rationale is
     * due. With it, the document picker opens for images.
     */
    protected View.OnClickListener attachImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 外部ストレージから画像をアタッチする
            if(ContextCompat.checkSelfPermission(mainActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // 拒否されている場合は承認をリクエスト
                if(ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                    // すでに拒否している場合は、許可をリクエスト
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        storagePermissionLauncher.launch(android.Manifest.permission.READ_MEDIA_IMAGES);
                    }else{
                        storagePermissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    // The toast appears together with the permission request, only when the user
                    // has denied it before.
                    Toast.makeText(mainActivity, "許可しないと添付画像をつけられません", Toast.LENGTH_SHORT).show();
                }else{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        storagePermissionLauncher.launch(android.Manifest.permission.READ_MEDIA_IMAGES);
                    }else{
                        storagePermissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }
            }
            else{
                // 画像を選択する
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                attachmentPicker.launch(intent);
            }
        }
    };

    /**
     * Registered in a field initializer, so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. A denial does nothing.
     */
    protected final ActivityResultLauncher<String> storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
        @Override
        public void onActivityResult(Boolean isGranted) {
            if (isGranted) {
                // 許可されたら画像を選択する
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                attachmentPicker.launch(intent);
            }
        }
    });

    ActivityResultLauncher<Intent> attachmentPicker;

    /**
     * Clears unreadFlag for target_id in section "0". Target category 2 also clears section "3", and
     * category 1 also clears section "2". Returns true if any cached list changed. Lists whose
     * flag is already "" are not rewritten.
     */
    public boolean clearUnreadFlag(int totalCategory, int targetCategory, String target_id){
        // 編集中のリストを連想配列から、未読フラグを消去する
        Bundle params = new Bundle(); params.putString("section", "" + 0);
        // indexOfTarget and loadChatList each read the same cache, so the index is valid for
        // itemList.
        int index_in_list = indexOfTarget(totalCategory, params, target_id);
        List<MessageItem> itemList = loadChatList(totalCategory, params);

        boolean is_changed = false;  // 変更があったかどうか
        if(index_in_list >= 0){
            // 既読フラグがまだ有効である場合のみ書き換える
            if(!"".equals(itemList.get(index_in_list).unreadFlag)){
                itemList.get(index_in_list).unreadFlag = ""; // 書き換える
                saveChatList(totalCategory, params, itemList);
                is_changed = true;
            }
        }
        if(targetCategory == 2){
            // セクション3にも同じ既読フラグがあるので書き換える
            params.putString("section", "" + 3);
            // The same Bundle is reused, and its section is overwritten to "3" before the second
            // lookup.
            int index_in_new_admin = indexOfTarget(totalCategory, params, target_id);
            List<MessageItem> itemList2 = loadChatList(totalCategory, params);
            if(index_in_new_admin >= 0 && !"".equals(itemList2.get(index_in_new_admin).unreadFlag)){
                itemList2.get(index_in_new_admin).unreadFlag = ""; // 書き換える
                saveChatList(totalCategory, params, itemList2);
                is_changed = true;
            }
        }
        if(targetCategory == 1){
            // セクション2にも同じ既読フラグがあるので書き換える
            params.putString("section", "" + 2);
            int index_in_new_admin = indexOfTarget(totalCategory, params, target_id);
            List<MessageItem> itemList2 = loadChatList(totalCategory, params);
            if(index_in_new_admin >= 0 && !"".equals(itemList2.get(index_in_new_admin).unreadFlag)){
                itemList2.get(index_in_new_admin).unreadFlag = ""; // 書き換える
                saveChatList(totalCategory, params, itemList2);
                // Returns as soon as section 2 changes. For example, with the flag set in sections
                // 0 and 2 and target category 1, both are cleared and the result is true.
                return true;
            }
        }
        return is_changed;
    }
}
