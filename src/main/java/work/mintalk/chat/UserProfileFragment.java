/*
 * Shows one member's profile for the target_id argument and lets the user favorite, restrict,
 * report, block or message that member. initViews wires the controls and sends request 302, and
 * showProfile then fills the texts, visibilities and toggle states from the reply. The favorite
 * and limit toggles ask for confirmation first, then send 303, 304 or 305. onResult updates the
 * toggles, and after a favorite change it reloads list type 3 into PersonCache. The favorite
 * toggle and later favorite clicks rely on that cache. The message composer keeps a per-target
 * draft in SharedPreferences, can attach a cropped PNG, and sends 504. A successful send clears
 * the draft and the attachment.
 */
package work.mintalk.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import com.android.volley.toolbox.ImageLoader;

import chat.data.AdManager;
import chat.data.BlockManager;
import chat.data.PersonCache;
import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.cstm.RectImageView;

/**
 * As the BlockManager listener, only onBlocked acts: it leaves the screen.
 */
public class UserProfileFragment extends BaseChatFragment implements BlockManager.BlockListener {
    private TextView nameText, ageText, areaText, heightText, incomeText, figureTypeText;
    private TextView sendNameText, sentenceText;
    private EditText commentEdit;

    private RectImageView avatarImage;
    private Button clipButton;
    private View sendBar;
    private ToggleButton limitToggle, favoriteToggle;

    /**
     * These defaults hold until the 302 reply arrives. targetId is replaced from the arguments in
     * initViews.
     */
    private String limitReleasedTerm = "", usePtUnlockLimit = "", targetId = "0";
    /**
     * A value of 1 means allowed or set. canSendMessage starts at 0, so the send bar stays hidden
     * until the profile says otherwise.
     */
    private int canSendMessage = 0, canAttachImage = 1, targetFavoriteFlag = 0, targetLimitFlag = 0;
    private String imageUrl = "";

    /**
     * null means there is no attachment. The clip button background is switched to on or off
     * whenever this changes.
     */
    public byte[] imageBytes = null;

    /**
     * True when this profile was opened from a talk screen, which changes what the reception
     * button does.
     */
    private boolean fromTalk = false;

    @Override
    public int getLayoutId() {
        return R.layout.m140000fragment;
    }

    @Override
    public void initViews(View view) {
        // Registers this fragment before the report and block buttons can call BlockManager.
        BlockManager.getInstance().initialize(mainActivity, this);

        setupToolbar(R.string.app_name, false, false, true, false);
        mainActivity.clearBackground();

        // Arguments must be set. A missing target_id leaves targetId null.
        targetId = getArguments().getString("target_id");
        fromTalk = getArguments().getBoolean("IsFromTalk", false);

        // キーボードを隠す
        view.findViewById(R.id.llScreen).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Returning false lets touches still reach the views beneath.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });

        limitToggle = view.findViewById(R.id.tglLimit);
        // targetLimitFlag is still 0 here, so the toggle starts clickable and checked until
        // showProfile applies the server value.
        limitToggle.setClickable(targetLimitFlag == 0);
        limitToggle.setChecked(targetLimitFlag == 0);
        limitToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ToggleButton flips before its listener runs. Re-checking keeps it checked
                // until a 305 reply unchecks it and makes it unclickable, and cancelling the
                // dialog leaves it checked.
                limitToggle.setChecked(true);

                String message = getString(R.string.dialog_message_limit);
                showYesNoDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Bundle params = new Bundle();
                        params.putString("target_u_persons_id", targetId);
                        UserProfileFragment.this.apiClient.requestWith(305, params);
                    }
                });
            }
        });

        favoriteToggle = view.findViewById(R.id.tglFavolite);
        favoriteToggle.setClickable(targetFavoriteFlag == 0);
        favoriteToggle.setChecked(targetFavoriteFlag == 0);
        favoriteToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PersonCache decides between adding and removing, not the toggle state. The
                // toggle is reset to match the cache, undoing the flip the click caused.
                final boolean isFavorite = PersonCache.getInstance().contains(targetId);
                favoriteToggle.setChecked(isFavorite);

                String message = UserProfileFragment.this.mainActivity.getString(isFavorite ? R.string.dialog_message_favoritedelete : R.string.dialog_message_favorite);
                showYesNoDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Bundle params;
                        if(isFavorite)
                        {
                            params = new Bundle();
                            params.putString("target_u_persons_id", targetId);
                            apiClient.requestWith(304, params);
                        }
                        else
                        {
                            params = new Bundle();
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
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Report has no visible effect here, because onReported does nothing.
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
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On success BlockManager calls onBlocked, which pops this screen.
                        BlockManager.getInstance().blockUser(targetId);
                    }
                });
            }
        });

        view.findViewById(R.id.btnRecption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened from a talk screen, it returns to that talk instead of stacking a second
                // TalkFragment.
                if (fromTalk) {
                    getParentFragmentManager().popBackStack();
                } else {
                    Bundle params = new Bundle();
                    params.putString("MessageType", String.valueOf(1));
                    params.putString("TargetID", targetId);
                    params.putBoolean("IsNotRead", true);
                    params.putBoolean("IsFromProf", true);
                    Fragment next = new TalkFragment();
                    next.setArguments(params);
                    replaceFragment(next, true);
                }
            }
        });

        // comment text
        final SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        // There is one draft per target. Example: target "42" uses "message_1_42". Every text
        // change writes the whole text, so the draft is restored the next time this profile opens.
        final String key = "message_1_" + targetId;
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        commentEdit = view.findViewById(R.id.edComment);
        commentEdit.setText(sharedPreferences.getString(key, ""));
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                editor.putString(key, commentEdit.getText().toString()).apply();
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // キーボードを隠す
                InputMethodManager inputMethodManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String comment = commentEdit.getText().toString();
                // Only an empty string is rejected, so whitespace-only text is still sent.
                if (comment.isEmpty()) {
                    showAlert(mainActivity.getString(R.string.dialog_message_error_message));
                } else {
                    Bundle params = new Bundle();
                    params.putString("target_id", targetId);
                    params.putString("message_type", "1");
                    params.putString("message", comment);

                    // Without an attachment this is a plain request. With one, the same 504 goes
                    // out as an upload named upload.png.
                    if (imageBytes == null) {
                        apiClient.requestWith(504, params);
                    } else {
                        apiClient.send(504, params, "upload.png", imageBytes, false);
                    }
                }
            }
        });

        clipButton = view.findViewById(R.id.btnClip);
        clipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no image, the click starts the picker through attachImageClick. With an
                // image, it offers to remove the attachment.
                if(imageBytes == null)
                    attachImageClick.onClick(v);
                else {
                    String message = mainActivity.getString(R.string.dialog_message_delete_image);
                    showYesNoDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imageBytes = null;
                            clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);
                        }
                    });
                }
            }
        });

        avatarImage = view.findViewById(R.id.imgAvatar);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView = new ImageView(mainActivity);

                // This assumes the avatar drawable is a BitmapDrawable. Example: a 1080 px screen
                // and a 360x480 bitmap give a rate of 3.0 and a 1080x1440 dialog.
                Bitmap bitmap = ((BitmapDrawable)avatarImage.getDrawable()).getBitmap();
                imageView.setImageBitmap(bitmap);

                float expandRate = (float)getScreenWidth(mainActivity) / bitmap.getWidth();
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                final Dialog dialog = new Dialog(mainActivity);
                if(dialog.getWindow() != null) {
                    // requestFeature must come before setContentView, or Android throws.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(imageView);
                    dialog.getWindow().setLayout((int)(bitmap.getWidth() * expandRate), (int)(bitmap.getHeight() * expandRate));
                }
                dialog.show();
            }
        });

        // One launcher handles two stages. RESULT_OK from the picker forwards the returned intent
        // to CorpImageViewActivity through this same launcher. RESULT_FIRST_USER from that
        // activity carries the CROPPED_IMAGE bitmap. Any other result, such as a cancel, clears
        // the attachment.
        this.attachmentPicker = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Deprecated
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    intent.setClassName(mainActivity.getPackageName(), mainActivity.getPackageName() + ".CorpImageViewActivity");
                    intent.setData(intent.getData());
                    intent.putExtra("pic_select", 2);
                    UserProfileFragment.this.attachmentPicker.launch(intent);
                }
                else if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
                    Intent intent = result.getData();
                    Bitmap bitmap;
                    // From API 33 the typed getParcelableExtra overload is used, and older
                    // releases use the untyped one.
                    if (Build.VERSION.SDK_INT >= 33)
                        bitmap = intent.getParcelableExtra("CROPPED_IMAGE", Bitmap.class);
                    else
                        bitmap = intent.getParcelableExtra("CROPPED_IMAGE");

                    if (bitmap != null) {
                        // (Bitmap -> ByteArray)
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                        imageBytes = outputStream.toByteArray();
                        clipButton.setBackgroundResource(R.drawable.m_btn_clip_on);
                    }
                }
                else {
                    clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);
                    imageBytes = null;
                }
            }
        });

        sendBar = view.findViewById(R.id.llSendBar);
        // These apply the pre-profile defaults. showProfile sets them again from the server.
        sendBar.setVisibility(1 == canSendMessage ? View.VISIBLE : View.INVISIBLE);
        clipButton.setVisibility(1 == canAttachImage ? View.VISIBLE : View.INVISIBLE);

        this.apiClient.release();

        Bundle args = new Bundle();
        args.putString("target_u_persons_id", this.targetId);
        // The reply is routed to showProfile through onResult.
        this.apiClient.requestWith(302, args);

        this.nameText = view.findViewById(R.id.tvName);
        this.ageText = view.findViewById(R.id.tvAge);
        this.areaText = view.findViewById(R.id.tvArea);
        this.heightText = view.findViewById(R.id.tvHeight);
        this.incomeText = view.findViewById(R.id.tvIncome);
        this.figureTypeText = view.findViewById(R.id.tvFigureType);
        this.sendNameText = view.findViewById(R.id.tvSendName);
        this.sentenceText = view.findViewById(R.id.tvSentence);

        //広告表示
        AdManager.getInstance().bindView(this.mainActivity, view.findViewById(R.id.imgAdOverlay));
        AdManager.getInstance().showAd(this.mainActivity);
    }

    @Override
    public void onReported(String personId) {
        ;
    }

    @Override
    public void onBlocked(String personId) {
        // Leaves the profile once its member is blocked.
        this.getParentFragmentManager().popBackStack();
    }

    @Override
    public void onResult(int requestCode, int responseStatus, String message, JSONObject result) {
        super.onResult(requestCode, responseStatus, message, result);
        try {
            Bundle args;
            switch (requestCode) {
                case 300:
                    // This fragment issues 300 only after a favorite add or remove. Loading the
                    // reply keeps PersonCache in step for the next favorite click.
                    PersonCache.getInstance().loadFromJson(result);
                    break;

                case 302:
                    this.showProfile(result);
                    break;

                case 303:		// お気に入り追加
                {
                    // お気に入りトグルを反映
                    favoriteToggle.setChecked(true);

                    // リスト再読み込み
                    args = new Bundle();
                    args.putString("type", "3");
                    apiClient.sendWithLoading(300, args, false, false);
                    break;
                }

                case 304:		// お気に入り削除
                {
                    // お気に入りトグルを反映
                    favoriteToggle.setChecked(false);

                    // リスト再読み込み
                    args = new Bundle();
                    args.putString("type", "3");
                    apiClient.sendWithLoading(300, args, false, false);
                    break;
                }

                case 305:		// 利用制限
                {
                    // 表示設定反映
                    limitToggle.setClickable(false);
                    limitToggle.setChecked(false);
                    break;
                }

                case 504:
                    // The same bundle is reused, with section changed from "0" to "2" before the
                    // second call. Both calls read the comment before it is cleared below, so they
                    // must stay ahead of setText("").
                    Bundle receivedMessageInfo = new Bundle();
                    receivedMessageInfo.putString("section", "0");
                    this.handleIncomingMessage(500, receivedMessageInfo, result, commentEdit.getText().toString());
                    receivedMessageInfo.putString("section", "2");
                    this.handleIncomingMessage(500, receivedMessageInfo, result, commentEdit.getText().toString());

                    this.apiClient.saveCache(501, result);

                    this.imageBytes = null;
                    clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);
                    // Clearing the text fires onTextChanged, which already stores an empty draft.
                    // The explicit write below stores it again.
                    commentEdit.setText("");
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("myprefs", Context.MODE_PRIVATE);
                    String key = "message_1_" + targetId;
                    sharedPreferences.edit().putString(key, "").apply();

                    // メッセージ送信完了ダイアログ
                    showAlert(getString(R.string.dialog_message_finish_sendmessage));
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }

    }

    @Override
    public void onFailure(int requestCode, int responseCode, String message) {
        super.onFailure(requestCode, responseCode, message);
    }

    @Override
    public void onListRefreshed() {
        ;
    }

    @Override
    public void onMessageSent(String personId) {
        ;
    }

    /**
     * Any missing key throws and is caught, leaving the fields after it unset. For example, a
     * reply without "age" still shows the name but not the area or the toggles.
     */
    private void showProfile(JSONObject data) {
        try {
            this.usePtUnlockLimit = data.getString("use_pt_unlock_limit");
            this.limitReleasedTerm = data.getString("limit_released_term");
            this.canSendMessage = data.getInt("can_send_message");
            this.canAttachImage = data.getInt("can_attach_image");
            this.imageUrl = data.getString("image_url");
            this.targetFavoriteFlag = data.getInt("target_favorite_flag");
            this.targetLimitFlag = data.getInt("target_limit_flag");

            this.nameText.setText(data.getString("name"));
            this.sendNameText.setText(data.getString("name"));

            // Only "1" gets the man color. Every other sex value gets the woman color.
            if("1".equals(data.getString("sex"))) {
                this.nameText.setTextColor(ContextCompat.getColor(this.mainActivity, R.color.man));
                this.sendNameText.setTextColor(ContextCompat.getColor(this.mainActivity, R.color.man));
            }
            else {
                this.nameText.setTextColor(ContextCompat.getColor(this.mainActivity, R.color.woman));
                this.sendNameText.setTextColor(ContextCompat.getColor(this.mainActivity, R.color.woman));
            }

            // Example: age "25" shows as "25歳".
            this.ageText.setText(String.format("%s歳", data.getString("age")));
            this.areaText.setText(data.getString("area"));
            this.sentenceText.setText(data.getString("self_intro"));

            String figureType = data.getString("figure_type");
            if(figureType == null || "".equals(figureType))
                figureType = this.getString(R.string.a040000_not_open);

            String income = data.getString("income");
            if(income == null || "".equals(income))
                income = this.getString(R.string.a040000_not_open);

            // Example: an empty height shows the not-open text, while "170" gets the unit string
            // appended.
            String height = data.getString("height");
            if(height == null || "".equals(height))
                height = this.getString(R.string.a040000_not_open);
            else
                height += this.getString(R.string.a040000_height_unit);

            this.figureTypeText.setText(figureType);
            this.incomeText.setText(income);
            this.heightText.setText(height);

            // With limitToggle, flag 1 gives a disabled, unchecked toggle and flag 0 an enabled,
            // clickable, checked one. Any other value leaves it enabled but unclickable and
            // unchecked.
            limitToggle.setEnabled(1 != targetLimitFlag);

            this.sendBar.setVisibility(1 == this.canSendMessage ? View.VISIBLE : View.INVISIBLE);
            this.clipButton.setVisibility(1 == this.canAttachImage ? View.VISIBLE : View.INVISIBLE);

            // The no-photo image is shown while the image loads and when loading fails.
            this.avatarImage.setDefaultImageResId(R.drawable.m_img_nophoto);
            this.avatarImage.setErrorImageResId(R.drawable.m_img_nophoto);
            this.avatarImage.setImageUrl(this.imageUrl, new ImageLoader(ChatApplication.requestQueue, ChatApplication.imageCache));

            limitToggle.setClickable(0 == targetLimitFlag);
            limitToggle.setChecked(0 == targetLimitFlag);
            // The favorite toggle follows PersonCache, not target_favorite_flag, which is stored
            // but not read here.
            favoriteToggle.setChecked(PersonCache.getInstance().contains(targetId));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
