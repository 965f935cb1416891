/*
 * Lets the user edit their profile and submit it as request type 202. Each text field is wrapped
 * in a FormItem tagged with an input id, and its starting value is read from the static
 * UserSession.ProfileFields. The FormListener callbacks onFieldSelected and onFieldChanged switch
 * on that id to write edits back into ProfileFields, so ProfileFields holds the state shared by
 * every handler here. The sex toggles and the avatar launchers write to ProfileFields directly.
 * When the request succeeds, onResult saves the profile, starts PopUpMonitor if needed and moves
 * to the message list.
 */
package work.mintalk.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import util.AdjustCredentials;
import androidx.activity.result.contract.ActivityResultContracts;
import model.Region;
import model.UserSession;
import form.FormItem;
import app.ui.DocumentFragment;
import app.ui.PickerDialog;
import work.mintalk.cm.cstm.RectImageView;
import work.mintalk.cm.services.PopUpMonitor;

public class ProfileEditFragment extends BaseChatFragment implements FormItem.FormListener {
    /**
     * These codes are written to ProfileFields.sex by the toggles and sent as the "sex" parameter.
     */
    public static String SEX_MALE_CODE = "1";
    public static String SEX_FEMALE_CODE = "2";

    private TextView nameView;
    private TextView birthView;
    private TextView areaView;
    private TextView introView;

    private RectImageView avatarView;

    /**
     * Collects the form items built in initViews, in the order name, birthday, area and
     * introduction.
     */
    List<FormItem> formItems = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.m100100fragment;
    }

    @Override
    protected void initViews(View parent) {
        mainActivity.setSplashMode(false);
        setupToolbar(R.string.app_name, false, false, false, false);

        // View参照
        nameView = parent.findViewById(R.id.tvName);
        birthView = parent.findViewById(R.id.tvBirth);
        areaView = parent.findViewById(R.id.tvArea);
        introView = parent.findViewById(R.id.tvSelfIntro);

        // This link and the policy link below both open a DocumentFragment, differing only in the
        // DocType argument: 2 here and 3 for the policy.
        parent.findViewById(R.id.tvUserCustom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("DocType", 2);
                Fragment fragment = new DocumentFragment();
                fragment.setArguments(bundle);
                replaceFragment(fragment, true);
            }
        });
        parent.findViewById(R.id.tvPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("DocType", 3);
                Fragment fragment = new DocumentFragment();
                fragment.setArguments(bundle);
                replaceFragment(fragment, true);
            }
        });

        avatarView = parent.findViewById(R.id.imgAvatar);
        avatarView.setErrorImageResId(R.drawable.m_img_nophoto);
        avatarView.setDefaultImageResId(R.drawable.m_img_nophoto);
        // The avatar shows the bitmap kept in the session, so an image picked earlier reappears
        // when this screen is rebuilt.
        avatarView.setLocalImageBitmap(UserSession.ProfileFields.avatar);
        avatarView.setOnClickListener(attachImageClick);

        // A picked image is not used directly: its URI is forwarded to the CorpImageViewActivity
        // in this package through cropLauncher, with pic_select set to 1. A cancelled result, or
        // one without data, does nothing.
        attachmentPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) { // Intent中にResultが入っているので取り出す
                    Intent callIntent = result.getData();
                    if (callIntent != null) {
                        Intent intent = new Intent();
                        intent.setClassName(mainActivity.getApplication().getPackageName(), mainActivity.getApplication().getPackageName() + ".CorpImageViewActivity");
                        intent.setData(callIntent.getData());
                        intent.putExtra("pic_select", 1);
                        cropLauncher.launch(intent);
                    }
                }
            }
        });

        // ニックネーム
        FormItem nameItem = new FormItem(mainActivity, this, 0, nameView);
        nameItem.setInputType(FormItem.InputType.KEYBORD);
        nameItem.setValue(UserSession.ProfileFields.name, UserSession.ProfileFields.name);
        formItems.add(nameItem);

        // 生年月日
        FormItem birthItem = new FormItem(mainActivity, this, 2, birthView);
        birthItem.setInputType(FormItem.InputType.DATETIME);
        // The birthday is stored as yyyy-MM-dd but shown in the Japanese pattern; for example,
        // "1990-05-01" is displayed as "1990年05月01日". onFieldChanged converts it back.
        String displayedBirth = UserSession.convertDate(UserSession.ProfileFields.birthday, "yyyy-MM-dd", "%04d年%02d月%02d日");
        birthItem.setValue(displayedBirth, "");
        formItems.add(birthItem);

        // 性別
        ToggleButton maleToggle = parent.findViewById(R.id.tglMan);
        ToggleButton femaleToggle = parent.findViewById(R.id.tglWoman);
        // Each toggle sets both buttons explicitly, because a ToggleButton click flips only its
        // own state. This keeps exactly one button checked after a click and writes the matching
        // sex code straight to the session.
        maleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleToggle.setChecked(true);
                femaleToggle.setChecked(false);
                UserSession.ProfileFields.sex = ProfileEditFragment.SEX_MALE_CODE;
            }
        });
        femaleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleToggle.setChecked(false);
                femaleToggle.setChecked(true);
                UserSession.ProfileFields.sex = ProfileEditFragment.SEX_FEMALE_CODE;
            }
        });

        // エリア
        FormItem areaItem = new FormItem(mainActivity, this, 3, areaView);
        areaItem.setInputType(FormItem.InputType.DIALOG);
        // The area is displayed as the prefecture name, a space, then the city name.
        // onFieldChanged turns these names into ids.
        areaItem.setValue(String.format("%s %s", UserSession.ProfileFields.prefectureName, UserSession.ProfileFields.cityName), "");
        formItems.add(areaItem);

        // 挨拶
        FormItem introItem = new FormItem(mainActivity, this, 4, introView);
        introItem.setInputType(FormItem.InputType.KEYBORD);
        introItem.setValue(UserSession.ProfileFields.selfIntroduction, UserSession.ProfileFields.selfIntroduction);
        formItems.add(introItem);

        // ボタン
        View button = parent.findViewById(R.id.btnRegist);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is validated; an empty name shows an alert and sends nothing.
                if(UserSession.ProfileFields.name.isEmpty()) {
                    showAlert(getString(R.string.a000100_err_1));
                    return;
                }

                // This runs only after the user confirms the dialog. It reads ProfileFields at
                // that moment, so every edit made before confirming is included.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle params = new Bundle();
                        params.putString("name", UserSession.ProfileFields.name);
                        params.putString("self_introduction", UserSession.ProfileFields.selfIntroduction);
                        params.putString("sex", UserSession.ProfileFields.sex);
                        params.putString("m_prefectures_id", UserSession.ProfileFields.prefectureId);
                        params.putString("m_citys_id", UserSession.ProfileFields.cityId);
                        params.putString("birthday",  UserSession.ProfileFields.birthday);
                        // The push notification id is sent only when non-empty; onResult clears it
                        // after a successful save.
                        if(!"".equals(UserSession.pushNotificationId)) {
                            params.putString("push_notification_id",  UserSession.pushNotificationId);
                        }
                        // There are three paths, all using type 202. With no avatar, sendCached is
                        // called. If PNG compression succeeds, the bytes are sent as "upload.png".
                        // If it fails, requestWith is called with the parameters only.
                        if(UserSession.ProfileFields.avatar == null) {
                            apiClient.sendCached(202, params, false);
                        }
                        else {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // PNG is lossless, so Bitmap.compress ignores the quality value of
                            // 100.
                            if(UserSession.ProfileFields.avatar.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                                apiClient.send(202, params, "upload.png", baos.toByteArray(), false);
                            }
                            else {
                                apiClient.requestWith(202, params);
                            }
                        }
                    }
                };
                showCustomDialog(getString(R.string.dialog_message_apply_ok), "OK", "キャンセル", listener);
            }
        });
    }

    /**
     * Kept as a field so the confirm callback can read the selection from the dialog created in
     * onFieldSelected.
     */
    PickerDialog pickerDialog = null;

    @Override
    public void onFieldSelected(FormItem item) {
        // Id 1 copies the item's selected value into sex, and id 3 opens the area picker; other
        // ids are ignored here.
        switch(item.getInputId()) {
            case 1:
                UserSession.ProfileFields.sex = item.getSelectedValue();
                break;
            case 3:
                // The picker opens on the current prefecture and city. On confirm, it stores the
                // chosen names, updates the label, then calls onFieldChanged to resolve the ids.
                pickerDialog = new PickerDialog(mainActivity, UserSession.regions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserSession.ProfileFields.prefectureName = pickerDialog.getSelectedPrefecture();
                        UserSession.ProfileFields.cityName = pickerDialog.getSelectedCity();
                        areaView.setText(String.format("%s %s", UserSession.ProfileFields.prefectureName, UserSession.ProfileFields.cityName));
                        onFieldChanged(item);
                    }
                });
                pickerDialog.show(UserSession.ProfileFields.prefectureName, UserSession.ProfileFields.cityName);
                break;
            default:
                // 何もしない
        }


    }

    @Override
    public void onFieldChanged(FormItem item) {
        switch(item.getInputId()) {
            case 3:
                // Converts names to ids by scanning regions. A prefecture with a matching name
                // sets prefectureId, and within it the first city with a matching name sets
                // cityId. The break exits only the city loop. If nothing matches, both ids keep
                // their previous values.
                for(Region prefecture : UserSession.regions) {
                    if(UserSession.ProfileFields.prefectureName.equals(prefecture.name)) {
                        UserSession.ProfileFields.prefectureId = prefecture.id;
                        for(Region city : prefecture.cities) {
                            if(UserSession.ProfileFields.cityName.equals(city.name)) {
                                UserSession.ProfileFields.cityId = city.id;
                                break;
                            }
                        }
                    }
                }
                break;
            case 4:
                introView.setText(item.getText());
                UserSession.ProfileFields.selfIntroduction = item.getText();
                break;
            // The nickname and introduction cases both copy the item's text to its label and to
            // the session.
            case 0:
                nameView.setText(item.getText());
                UserSession.ProfileFields.name = item.getText();
                break;
            case 2:
                // This reverses the display format; for example, "1990年05月01日" becomes
                // "1990-05-01" before it is stored.
                birthView.setText(item.getText());
                UserSession.ProfileFields.birthday = UserSession.convertDate(item.getText(), "yyyy年MM月dd日", "%04d-%02d-%02d");
        }
    }

    @Override
    public void onResult(int type, int code, String message, JSONObject data) {
        // The base class handles every response first; only type 202, the profile request, is
        // processed further here.
        super.onResult(type, code, message, data);
        if(type == 202) {
            try {
                // Clearing the id means a later submit will not send it again.
                UserSession.pushNotificationId = "";
                UserSession.saveProfile(data);
                Adjust.trackEvent(new AdjustEvent(AdjustCredentials.registrationEventToken));

                // The service is started only if it is not already running, so repeated saves do
                // not start it twice.
                if(!PopUpMonitor.isRunning()) {
                    mainActivity.startService(new Intent(mainActivity, PopUpMonitor.class));
                }

                // This screen is popped from the back stack first, then the message list replaces
                // it.
                getParentFragmentManager().popBackStack();
                replaceFragment(new MessageListFragment(), false);
            }
            catch(Exception e) {
                e.printStackTrace();
                Log.e("CHAT", "[Exception] onWebApiSuccess.");
            }
        }
    }

    @Override
    public void onFailure(int type, int code, String message) {
        super.onFailure(type, code, message);
    }

    /**
     * Registered as a field initializer, so the launcher exists from construction. Only result
     * code 1 is accepted, not RESULT_OK.
     */
    ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        @Deprecated
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == 1) { // Intent中にResultが入っているので取り出す
                Intent data = result.getData();
                // From API 33 the typed getParcelableExtra is used; older devices fall back to the
                // deprecated untyped call, hence the annotation.
                Bitmap bitmap = Build.VERSION.SDK_INT >= 33 ? data.getParcelableExtra("CROPPED_IMAGE", Bitmap.class) : data.getParcelableExtra("CROPPED_IMAGE");
                // If the crop returns no bitmap, the current avatar stays unchanged.
                if(bitmap != null) {
                    UserSession.ProfileFields.avatar = bitmap;
                    avatarView.setLocalImageBitmap(bitmap);
                }

            }
        }
    });
}
