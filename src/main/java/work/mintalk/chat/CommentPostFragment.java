/*
 * Lets the user type a comment, optionally attach a cropped image, and post it with request code
 * 504. Whenever the base class reports a result through onResult, whatever its request code, the
 * attachment is dropped and the typed text is passed to handleIncomingMessage twice before the
 * input is cleared. Picking and cropping share one launcher: the picker's intent is re-aimed at
 * the crop activity, and its result code 1 carries the bitmap, which is PNG-encoded into
 * imageBytes. imageBytes is the shared attachment state, and the clip button's icon and behaviour
 * follow whether it is null.
 */
package work.mintalk.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * メッセージ投稿
 */
public class CommentPostFragment extends BaseChatFragment {

    private EditText commentInput;
    private Button clipButton;
    /**
     * Null means no attachment. Non-null makes the send button use the upload path and makes the
     * clip button offer removal instead of picking.
     */
    public byte[] imageBytes = null;

    @Override
    public void onResult(int requestCode, int result, String message, JSONObject response) {
        super.onResult(requestCode, result, message, response);

        try {
            // This reset runs for every request code, because onResult never checks requestCode
            // before clearing the attachment.
            imageBytes = null;
            clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);

            // One Bundle is reused: "section" is overwritten with "2" before the second call, so
            // the same text goes out once for section 0 and once for section 2.
            Bundle params = new Bundle();
            params.putString("section", "0");
            handleIncomingMessage(500, params, response, commentInput.getText().toString());

            params.putString("section", "2");
            handleIncomingMessage(500, params, response, commentInput.getText().toString());

            // The input is cleared only after both calls, because each call reads the field's
            // current text.
            commentInput.setText("");

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }

    /**
     * API実行時エラー
     */
    @Override
    public void onFailure(int requestCode, int errorCode, String errorMessage) {
        super.onFailure(requestCode, errorCode, errorMessage);
    }

    @Override
    public int getLayoutId() {
        return R.layout.m301203fragment;
    }

    @Override
    public void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);

        // どこかをタップしたらキーボード閉じる
        view.findViewById(R.id.llScreen).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Returning false leaves the touch unconsumed, so the screen's normal touch
                // handling still runs after the keyboard is hidden.
                return false;
            }
        });

        commentInput = view.findViewById(R.id.edComment);
        clipButton = view.findViewById(R.id.btnClip);

        // クリップボタン
        clipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts as a toggle. With no attachment, a tap starts picking through
                // attachImageClick. With an attachment, a tap asks first, and the image is removed
                // only in the yes callback.
                if (imageBytes == null) {
                    attachImageClick.onClick(v);
                } else {
                    // 画像削除
                    final String msg = mainActivity.getString(R.string.dialog_message_delete_image);
                    showYesNoDialog(msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            imageBytes = null;
                            clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);
                        }
                    });
                }
            }
        });

        // 画像選択の結果を受け取る
        attachmentPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            // One callback serves both steps. RESULT_OK is answered by relaunching into the crop
            // activity, result code 1 delivers the cropped image, and any other code drops the
            // attachment.
            @Override
            @Deprecated
            public void onActivityResult(ActivityResult result) {
                Intent intent = null;

                if (result.getResultCode() == Activity.RESULT_OK) {
                    intent = result.getData();
                    // The returned intent is reused: its component becomes CorpImageViewActivity
                    // in this app's package and pic_select 2 is added. Because it is launched
                    // through the same launcher, the crop result also returns to this callback.
                    intent.setClassName(mainActivity.getPackageName(), mainActivity.getPackageName() + ".CorpImageViewActivity");
                    intent.setData(intent.getData());
                    intent.putExtra("pic_select", 2);
                    attachmentPicker.launch(intent);

                } else if (result.getResultCode() == 1) {
                    intent = result.getData();

                    Bitmap bitmap;
                    // API 33 added the class-typed getParcelableExtra overload. Older releases
                    // only offer the untyped form.
                    if (Build.VERSION.SDK_INT >= 33) {
                        bitmap = intent.getParcelableExtra("CROPPED_IMAGE", Bitmap.class);
                    } else {
                        bitmap = intent.getParcelableExtra("CROPPED_IMAGE");
                    }

                    // If no bitmap arrives, the previous attachment and the button icon stay as
                    // they were.
                    if (bitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so Android ignores the quality value of 100 here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);// Compress Image
                        imageBytes = stream.toByteArray();
                        clipButton.setBackgroundResource(R.drawable.m_btn_clip_on);

                    }

                } else {
                    // Any other result code, such as a cancelled pick or crop, also discards an
                    // image attached earlier.
                    clipButton.setBackgroundResource(R.drawable.m_btn_clip_off);
                    imageBytes = null;
                }
            }
        });

        // 投稿ボタン
        view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //キーボードを隠す
                InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // 書き込みコメント
                String comment = commentInput.getText().toString();

                // Empty text sends nothing, even when an image is attached.
                if (comment.length() > 0) {
                    Bundle data = new Bundle();
                    data.putString("message_type", "3");// 送信種別
                    data.putString("target_id", "0");
                    data.putString("message", comment);// メッセージ本文

                    // 画像が添付されている場合は画像付きで送信
                    if (imageBytes == null) {
                        // Without an image this is a plain request. With one, the bytes go out as
                        // a file named upload.png together with the same fields.
                        apiClient.requestWith(504, data);
                    } else {
                        apiClient.send(504, data, "upload.png", imageBytes, false);
                    }
                }
            }
        });
    }
}
