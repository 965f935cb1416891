/*
 * Shows one chat conversation with a target user and lets the user send text, optionally with a
 * cropped PNG image, and mark, report or block that user. initViews reads MessageType, TargetID
 * and IsNotRead from the arguments, wires every button and asks for the message list as request
 * 501. Every server answer comes back through onResult, which dispatches on the request code.
 * loadChatInfo is the one place that copies the conversation's flags from a 501 or 504 response
 * into fields and rebuilds the list and bar visibility, so those fields hold their defaults until
 * the first response arrives. The unsent text is kept in SharedPreferences under a key built from
 * message type and target id, and is cleared after a successful send.
 */
package work.mintalk.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adapter.MessageDetailAdapter;
import util.RefreshListener;
import chat.data.BlockManager;
import chat.data.PersonCache;
import model.ChatMessage;
import model.UserSession;
import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.cstm.MyTalkListView;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Registers itself as the BlockManager listener so block and report results come back here; only a
 * completed block changes the screen.
 */
public class TalkFragment extends BaseChatFragment implements BlockManager.BlockListener {

    @Override
    public void onBlocked(String targetId) {
        // Once the target is blocked the conversation is left by popping the back stack, returning
        // to whichever screen opened it.
        super.getParentFragmentManager().popBackStack();
    }

    @Override
    public void onReported(String targetId) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.m130000fragment;
    }

    /**
     * Starts from the MessageType argument and is replaced by message_type from every loaded
     * response; the value "1" keeps the menu bar and drives the limit toggle, any other value
     * hides the menu bar.
     */
    private String messageType = "0";
    private String targetId = "0";
    private MyTalkListView talkListView;
    /**
     * When true the first 501 request is sent with its last flag false; the profile button writes
     * false into the arguments, so a rebuilt view sends it true.
     */
    private boolean isNotRead = true;
    private boolean isFromProfile = false;
    private String limitReleasedTerm = "";
    private View menuBar;
    private View sendBar;
    private EditText messageInput;
    private String ptUnlockLimit = "";
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Defaults to 0, so the send bar stays hidden until a response reports 1.
     */
    private int canSendMessage = 0;
    private int canAttachImage = 1;
    private int targetFavoriteFlag = 0;
    /**
     * 0 means the limit is not yet released, and the limit toggle is then shown checked and
     * clickable; it starts at 0, so the toggle is enabled before the first response.
     */
    private int targetLimitReleasedFlag = 0;
    private String targetImageUrl = "";
    private ToggleButton favoriteToggle;
    private ToggleButton limitToggle;
    private Button clipButton;
    /**
     * PNG bytes of the cropped image waiting to be sent; null means nothing is attached, and the
     * clip button chooses between attaching and discarding by this value.
     */
    public byte[] attachedImage = null;
    /**
     * Set from the tapped message row, before either opening the image directly or asking the
     * server for it.
     */
    private String attachedImageUrl = "";


    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so refresh callbacks reach this fragment only while
        // it is in the foreground.
        ChatApplication.removeListener(refreshListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.addListener(refreshListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        Object message = new Object(); // 任意のメッセージ
        ChatApplication.requestQueue.cancelAll(message);
    }

    @Override
    public void initViews(View view) {
        // BlockManager needs the activity and this listener before reportUser or blockUser is
        // called from the dialogs below.
        BlockManager.getInstance().initialize(mainActivity, this);
        messageType = this.getArguments().getString("MessageType");
        targetId = this.getArguments().getString("TargetID");
        isNotRead = this.getArguments().getBoolean("IsNotRead");
        isFromProfile = this.getArguments().getBoolean("IsFromProf",false);
        boolean isAnonymous = messageType.equals("1");
        setupToolbar(R.string.app_name, false, isAnonymous, true, false);
        mainActivity.clearBackground();

        mainActivity.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("message_type", messageType);
                params.putString("target_id", targetId);
                // Same request the refreshListener sends: the list for this conversation with the
                // last flag false.
                apiClient.sendCached(501, params, false);
            }
        });

        (view.findViewById(R.id.btnProf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened from the profile, going back returns to that profile instead of stacking
                // a new one on top of it.
                if(isFromProfile) {
                    getParentFragmentManager().popBackStack();
                }
                else {
                    // Updates this fragment's own arguments, so when its view is rebuilt after
                    // returning from the profile, initViews reads false and the 501 request is
                    // sent with true.
                    getArguments().putBoolean("IsNotRead", false);
                    Bundle params = new Bundle();
                    params.putString("target_id", targetId);
                    params.putBoolean("IsFromTalk", true);

                    UserProfileFragment profileFragment = new UserProfileFragment();
                    profileFragment.setArguments(params);

                    replaceFragment(profileFragment, true);
                }
            }
        });

        limitToggle = view.findViewById(R.id.tglLimit);
        // targetLimitReleasedFlag is still 0 here, so the toggle starts checked and clickable;
        // loadChatInfo sets both again from the response when the message type is "1".
        limitToggle.setClickable(0 == targetLimitReleasedFlag);
        limitToggle.setChecked(0 == targetLimitReleasedFlag);
        limitToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ToggleButton flips itself before this listener runs, so it is forced back to
                // checked; it only becomes unchecked and disabled in onResult after request 305
                // succeeds, and declining the dialog leaves it as it was.
                limitToggle.setChecked(true);
                String message = getString(R.string.dialog_message_limit);
                showYesNoDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle params = new Bundle();
                        params.putString("target_u_persons_id", targetId);
                        apiClient.requestWith(305, params);
                    }
                });
            }
        });

        favoriteToggle = view.findViewById(R.id.tglFavolite);
        // targetFavoriteFlag is still 0 here, so the toggle starts clickable. It is checked when
        // PersonCache holds the target, as the click below reads it.
        favoriteToggle.setClickable(0 == targetFavoriteFlag);
        favoriteToggle.setChecked(PersonCache.getInstance().contains(targetId));
        favoriteToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean favorite = PersonCache.getInstance().contains(targetId);
                // Undoes the toggle's own flip by showing the cached state again, so the visible
                // state only changes in onResult after 303 or 304.
                favoriteToggle.setChecked(favorite);
                String message = mainActivity.getString(favorite ? R.string.dialog_message_favoritedelete : R.string.dialog_message_favorite);
                showYesNoDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // favorite was captured at tap time: a target already in PersonCache gets
                        // request 304 with the delete message, any other target gets 303.
                        if (favorite) {
                            Bundle params = new Bundle();
                            params.putString("target_u_persons_id", targetId);
                            apiClient.requestWith(304, params);
                        } else {
                            Bundle params = new Bundle();
                            params.putString("target_u_persons_id", targetId);
                            apiClient.requestWith(303, params);
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.btnReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = mainActivity.getString(R.string.dialog_message_report);
                showYesNoDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirmation hands the report to BlockManager; its result comes back
                        // through onReported, which does nothing.
                        BlockManager.getInstance().reportUser(targetId);
                    }
                });

            }
        });

        view.findViewById(R.id.btnBlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = mainActivity.getString(R.string.dialog_message_block);
                showYesNoDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A finished block arrives through onBlocked, which leaves this screen.
                        BlockManager.getInstance().blockUser(targetId);
                    }
                });
            }
        });

        clipButton = view.findViewById(R.id.btnClip);
        // 画像添付ボタン
        clipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing attached the inherited attachImageClick starts the picker; with an
                // image attached a confirmed dialog discards it and turns the clip button off.
                if(null == attachedImage){
                    attachImageClick.onClick(view);
                }
                else{
                    String message = mainActivity.getString(R.string.dialog_message_delete_image);
                    showYesNoDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            attachedImage = null;
                            clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);
                        }
                    });
                }
            }
        });

        // Two steps share this launcher: a plain OK carries the picked item's data and is launched
        // again at CorpImageViewActivity with pic_select 2, which answers RESULT_FIRST_USER with
        // the bitmap in CROPPED_IMAGE. Any other result code, such as a cancel, clears the
        // attachment.
        attachmentPicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();
                            intent.setClassName(mainActivity.getPackageName(),
                                    mainActivity.getPackageName() + ".CorpImageViewActivity");
                            intent.setData(intent.getData());
                            intent.putExtra("pic_select", 2);
                            attachmentPicker.launch(intent);
                        } else if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
                            Intent intent = result.getData();
                            Bitmap cropped;
                            // From API 33 the typed getParcelableExtra is used; older releases
                            // only have the untyped form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                cropped = intent.getParcelableExtra("CROPPED_IMAGE", Bitmap.class);
                            } else {
                                cropped = intent.getParcelableExtra("CROPPED_IMAGE");
                            }
                            if (null != cropped) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value 100 does not change the
                                // output; the whole bitmap is held in memory as bytes until sent
                                // or discarded.
                                cropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                attachedImage = stream.toByteArray();
                                clipButton.setBackgroundResource(R.drawable.m_btn_clip_on);
                            }
                        } else {
                            clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);
                            attachedImage = null;
                        }
                    }
                });

        messageInput = view.findViewById(R.id.edMessage);
        SharedPreferences prefs = mainActivity.getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        // One draft per conversation, e.g. message type "0" and target "123" give the key
        // "message_0_123".
        String key = "message_" + messageType + "_" + targetId;
        final SharedPreferences.Editor editor = prefs.edit();
        // The saved draft is restored before the watcher is added, so restoring it does not write
        // it back.
        messageInput.setText(prefs.getString(key, ""));
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                // Every edit stores the whole current text; apply writes in the background, so
                // typing does not wait on storage.
                editor.putString(key, messageInput.getText().toString()).apply();
            }

            @Override
            public void afterTextChanged(Editable c) {
            }
        });

        view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        String message = messageInput.getText().toString();
                        // An empty field shows an error even when an image is attached, so an
                        // image cannot be sent without text.
                        if (!message.isEmpty()) {
                            Bundle params = new Bundle();
                            params.putString("target_id", targetId);
                            params.putString("message_type", messageType);
                            params.putString("message", message);
                            // Text only goes through requestWith; with an image the bytes are
                            // passed to send under the file name upload.png.
                            if (null == attachedImage) {
                                apiClient.requestWith(504, params);
                            } else {
                                apiClient.send(504, params, "upload.png", attachedImage, false);
                            }
                        } else {
                            showAlert(mainActivity.getString(R.string.dialog_message_error_message));
                        }
                    }
                });

        menuBar = view.findViewById(R.id.llMenuBar);
        sendBar = view.findViewById(R.id.llSendBar);
        sendBar.setVisibility(1 == canSendMessage ? View.VISIBLE : View.INVISIBLE);
        clipButton.setVisibility(1 == canAttachImage ? View.VISIBLE : View.INVISIBLE);
        talkListView = view.findViewById(R.id.listView);
        // Hidden regardless of the flag; only loadChatInfo makes the send bar visible, from
        // can_send_message in a response.
        sendBar.setVisibility(View.INVISIBLE);

        Bundle params = new Bundle();
        params.putString("message_type", messageType);
        params.putString("target_id", targetId);
        // The flag is the inverse of IsNotRead: a first open with unread messages sends false, a
        // return from the profile sends true.
        apiClient.sendCached(501, params, isNotRead == false);
    }

    @Override
    public void onResult(int requestCode, int resultCode, String message, JSONObject response) {
        // Any exception inside a branch, such as a missing JSON key or a null response, is only
        // logged, and the rest of that branch is skipped.
        super.onResult(requestCode, resultCode, message, response);

        try {
            Bundle params = new Bundle();
            if (requestCode == 300) {
                PersonCache.getInstance().loadFromJson(response);
            } else if (requestCode == 501) { // メッセージ一覧取得
                loadChatInfo(response);
            } else if (requestCode == 504) { // メッセージ送信
                // A send response has the same shape as the list response, so the attachment is
                // dropped and the list is rebuilt from it directly.
                attachedImage = null;
                clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);
                loadChatInfo(response);

                params.putString("section", "0");
                // The input still holds the sent text here, because it is cleared only after both
                // calls.
                handleIncomingMessage(500, params, response, messageInput.getText().toString());

                // The same Bundle is reused, so this put replaces section "0": message type "2"
                // gives section "3", any other gives "2".
                params.putString("section", "2".equals(messageType) ? "3" : "2");
                handleIncomingMessage(500, params, response, messageInput.getText().toString());
                // Stored as the cached answer for request 501, so the next cached list load
                // already contains the sent message.
                apiClient.saveCache(501, response);
                messageInput.setText("");

                // The draft is cleared under the same key form as in initViews, so reopening the
                // conversation starts with an empty field.
                SharedPreferences prefs = mainActivity.getSharedPreferences("myprefs", Context.MODE_PRIVATE);
                String key = "message_" + messageType + "_" + targetId;
                prefs.edit().putString(key, "").apply();
            } else if (requestCode == 505) { // 画像受信
                // Opening another person's image goes through the server, which answers with the
                // remaining points and the image URL; own images skip this request.
                UserSession.ProfileFields.points = response.getString("rest_pt");
                openImage(response.getString("attached_image_url"));
            } else if (requestCode == 303) {
                // Both favourite changes show the new state and reload with request 300, whose
                // response refills PersonCache, so the next tap on the toggle sees it.
                favoriteToggle.setChecked(true);
                params = new Bundle();
                params.putString("type", "3");
                apiClient.sendWithLoading(300, params, false, false);
            } else if (requestCode == 304) {
                favoriteToggle.setChecked(false);
                params = new Bundle();
                params.putString("type", "3");
                apiClient.sendWithLoading(300, params, false, false);
            } else if(requestCode == 305) {
                // Matches what loadChatInfo shows once target_limit_released_flag is 1: unchecked
                // and no longer clickable.
                limitToggle.setClickable(false);
                limitToggle.setChecked(false);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }

    @Override
    public void onFailure(int requestCode, int statusCode, String message) {
        super.onFailure(requestCode, statusCode, message);
    }

    /**
     * Registered only between onResume and onPause; each refresh asks for the list with the last
     * flag false.
     */
    RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
            Bundle params = new Bundle();
            params.putString("message_type", messageType);
            params.putString("target_id", targetId);
            apiClient.sendCached(501, params, false);
        }
    };

    /**
     * Every key is required: getString and getInt throw on a missing one, which aborts the rest of
     * the update and keeps the old list and visibility, while fields read before that key already
     * hold new values.
     */
    private void loadChatInfo(JSONObject response) {
        try {
            ptUnlockLimit = response.getString("use_pt_unlock_limit");
            limitReleasedTerm = response.getString("limit_released_term");
            canSendMessage = response.getInt("can_send_message");
            canAttachImage = response.getInt("can_attach_image");
            targetImageUrl = response.getString("target_image_url");
            targetFavoriteFlag = response.getInt("target_favorite_flag");
            targetLimitReleasedFlag = response.getInt("target_limit_released_flag");
            // The replaced messageType decides the menu bar below and the section used after a
            // send.
            messageType = response.getString("message_type");

            JSONArray responseList = response.getJSONArray("list");
            final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
            for (int i = 0; i < responseList.length(); ++i) {
                ChatMessage message = new ChatMessage();
                message.messageId = responseList.getJSONObject(i).getString("message_id");
                message.isMine = responseList.getJSONObject(i).getInt("is_mine");
                message.messageType = responseList.getJSONObject(i).getInt("message_type");
                message.comment = responseList.getJSONObject(i).getString("message");
                message.dateTime = responseList.getJSONObject(i).getString("time");
                message.attachedImageUrl = responseList.getJSONObject(i).getString("attached_image_url");
                message.name = responseList.getJSONObject(i).getString("name");
                message.sex = responseList.getJSONObject(i).getString("sex");
                // Every row gets the conversation's target_image_url as its avatar, whoever wrote
                // the message.
                message.avatarUrl = targetImageUrl;
                messages.add(message);
            }

            // A new adapter is built on each load and replaces the previous list entirely.
            MessageDetailAdapter adapter = new MessageDetailAdapter(mainActivity.getApplicationContext(), 0, messages);

            talkListView.setAdapter(adapter);
            // Selecting a position equal to the row count moves the list to its end.
            talkListView.setSelection(adapter.getCount());
            talkListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    v.performClick();
                    return false;
                }
            });
            talkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only rows with an attached image react; own images open directly, while
                    // another person's image is requested with its message id as 505, and onResult
                    // opens the returned URL.
                    if (false == messages.get(position).attachedImageUrl.isEmpty()) {
                        Bundle params = new Bundle();
                        attachedImageUrl = messages.get(position).attachedImageUrl;
                        if (1 == messages.get(position).isMine) {
                            openImage(attachedImageUrl);
                        } else {
                            params.putString("target_u_persons_id", targetId);
                            params.putString("message_id", messages.get(position).messageId);
                            apiClient.requestWith(505, params);
                        }
                    }
                }
            });

            talkListView.setSelection(adapter.getCount());
            // A View keeps one touch listener, so this replaces the one set above; both hide the
            // keyboard and return false, so the list still scrolls and receives item clicks.
            talkListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return false;
                }
            });

            sendBar.setVisibility(1 == canSendMessage ? View.VISIBLE : View.INVISIBLE);
            clipButton.setVisibility(1 == canAttachImage ? View.VISIBLE : View.INVISIBLE);
            // For message type "1" the limit toggle follows the response flag; any other type
            // hides the whole menu bar.
            if (messageType.equals("1")) {
                limitToggle.setClickable(0 == targetLimitReleasedFlag);
                limitToggle.setChecked(0 == targetLimitReleasedFlag);
            } else {
                menuBar.setVisibility(View.GONE);
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts ImageActivityView in this app's package by class name, passing the URL as image_url.
     */
    private void openImage(String url){
        Intent intent = new Intent();
        intent.setClassName(
                mainActivity.getApplication().getPackageName(),
                mainActivity.getApplication().getPackageName() + ".ImageActivityView");
        intent.putExtra("image_url", url);
        startActivity(intent);
    }

    /**
     * Both callbacks are required by the parent class and do nothing here; sent messages are
     * handled in onResult after request 504.
     */
    @Override
    public void onMessageSent(String targetId) {
    }

    @Override
    public void onListRefreshed() {
    }
}
