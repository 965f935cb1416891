/*
 * Edits the self-introduction text, a set of option rows defined by UserSession.menuOptions, and
 * the profile image. The image row walks through a permission request, a document picker, a crop
 * screen and deletion, with one result launcher for both the picker and crop steps. A picked image
 * is kept in memory as PNG bytes until save. Save sends request 202 either as a cached request or
 * with the image attached, and its reply updates UserSession before the fragment pops. Deleting an
 * image already on the server goes through request 205.
 */
package work.mintalk.chat;

import static menu.MenuItem.InputMode.DIALOG;
import static menu.MenuItem.InputMode.KEYBORD;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import androidx.activity.result.contract.ActivityResultContracts;
import menu.MenuItem;
import model.MenuOption;
import model.UserSession;

public class SelfIntroFragment extends BaseChatFragment implements MenuItem.MenuItemListener {
    /**
     * All option rows share listMenuId; only imageMenuId triggers behavior in onMenuItemClick.
     */
    private final int introMenuId = 0;
    private final int listMenuId = 2;
    private final int imageMenuId = 4;
    /**
     * Order matters: the intro row is at index 0, the option rows follow, and the image row is
     * last. Both save and the image handlers rely on index 0 and size-1.
     */
    private List<MenuItem> menuItems = null;
    /**
     * Holds the PNG bytes of a cropped image not yet uploaded; null means there is no new local
     * image.
     */
    private byte[] imageBytes = null;

    private LinearLayout menuListLayout;

    @Override
    public void onMenuItemClick(MenuItem item) {
        if(item.getMenuId() == imageMenuId) {
            // Without permission, this tap requests it, and the picker opens once it is granted.
            // The rationale branch adds a toast but requests the same permission.
            if(ContextCompat.checkSelfPermission(mainActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(mainActivity,Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)  {
                        storagePermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
                    }
                    else {
                        storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    Toast.makeText(mainActivity, "許可しないと添付画像をつけられません", Toast.LENGTH_SHORT).show();
                }
                else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)  {
                        storagePermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
                    }
                    else {
                        storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }
            }
            else {
                // The picker opens only when there is neither a local image nor a server URL;
                // otherwise the tap offers deletion.
                if(imageBytes == null && UserSession.ProfileFields.imageUrl.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    attachmentPicker.launch(intent);
                }  else {
                    showYesNoDialog(mainActivity.getString(R.string.dialog_message_delete_image), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The local bytes are dropped at once. A server image is cleared only
                            // after the 205 reply, which also resets the label.
                            imageBytes = null;
                            if(UserSession.ProfileFields.imageUrl.isEmpty()) {
                                menuItems.get(menuItems.size() - 1).setText("");
                            } else {
                                apiClient.requestWith(205, new Bundle());
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, String response, JSONObject json) {
        super.onResult(requestCode, resultCode, response, json);
        try {
            switch (requestCode) {
                case 205:
                    // Clearing the session URL as well makes the next image tap open the picker
                    // instead of the delete dialog.
                    menuItems.get(menuItems.size() - 1).setText("");
                    UserSession.ProfileFields.imageUrl = "";
                    break;
                case 202:
                    UserSession.saveProfile(json);
                    getParentFragmentManager().popBackStack();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }
    @Override
    public void onFailure(int requestCode, int resultCode, String response) {
        super.onFailure(requestCode, resultCode, response);
    }

    @Override
    public int getLayoutId() {
        return R.layout.m300404fragment;
    }

    @Override
    public void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);

        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // The intro text is sent under a fixed name. The intro and image rows never get
                // setKey here, so the loop below skips them when getKey returns null.
                params.putString("self_introduction", menuItems.get(0).getText());
                for(MenuItem menuItem : menuItems) {
                    String key = menuItem.getKey();
                    if(key != null) {
                        params.putString(key, menuItem.getSelectedValue());
                    }
                }
                // The push id is added only when it is not the empty string.
                if (!"".equals(UserSession.pushNotificationId)) {
                    params.putString("push_notification_id", UserSession.pushNotificationId);
                }
                // With no new image the request goes through sendCached; otherwise the PNG bytes
                // are attached under the file name upload.png.
                if(imageBytes == null) {
                    apiClient.sendCached(202, params, false);
                } else {
                    apiClient.send(202, params, "upload.png", imageBytes, false);
                }
            }
        });
        menuItems = new ArrayList<>();

        MenuItem item = new MenuItem(mainActivity, this, introMenuId, view.findViewById(R.id.menu01));
        item.setTitle("自己紹介文");
        item.setText(UserSession.ProfileFields.selfIntroduction);
        item.setInputMode(KEYBORD);
        menuItems.add(item);

        menuListLayout = view.findViewById(R.id.llMenuList);
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One row is built per menuOptions entry, taking its title, key, choices and current value
        // from that entry.
        for (int i = 0; i < UserSession.menuOptions.size(); i++) {
            View v = inflater.inflate(R.layout.layout_menu_listitem, null);
            menuListLayout.addView(v, menuListLayout.getChildCount());
            MenuOption menuOption = UserSession.menuOptions.get(i);
            item = new MenuItem(mainActivity, this, listMenuId, v);
            item.setTitle(menuOption.title);
            item.setKey(menuOption.key);
            item.setInputMode(DIALOG);
            item.setOptions(menuOption.options, menuOption.value);
            menuItems.add(item);
        }

        item = new MenuItem(mainActivity, this, imageMenuId, view.findViewById(R.id.menu02));
        item.setTitle("画像");
        // Shows 画像選択済み when either a local image or a server URL exists.
        item.setText(imageBytes == null && UserSession.ProfileFields.imageUrl.isEmpty() ? "" : "画像選択済み");
        item.setDividerVisible(false);
        menuItems.add(item);

        // The launcher is told apart by result code: RESULT_OK comes from the document picker, and
        // 1 from the crop screen. Any other code, such as a cancel, clears the label and the
        // pending bytes.
        attachmentPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Deprecated
            @Override
            public void onActivityResult(ActivityResult result) {
                if(result.getResultCode() == Activity.RESULT_OK) {
                    // Picked image: pass it on to the crop screen
                    Intent intent = result.getData();
                    // The picker's result intent is reused to start the crop activity by class
                    // name, with pic_select set to 1.
                    intent.setClassName(mainActivity.getPackageName(), mainActivity.getPackageName() + ".CorpImageViewActivity");
                    intent.setData(intent.getData());
                    intent.putExtra("pic_select", 1);
                    attachmentPicker.launch(intent);
                } else if(result.getResultCode() == 1) {
                    // Cropped image returned
                    Intent intent = result.getData();
                    // On API 33 and up the typed getParcelableExtra overload is used; older
                    // versions use the untyped one.
                    Bitmap bitmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("CROPPED_IMAGE", Bitmap.class) : intent.getParcelableExtra("CROPPED_IMAGE");
                    // A missing bitmap leaves the bytes and the label as they were.
                    if(bitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so Android ignores the quality value 100.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        imageBytes = stream.toByteArray();
                        menuItems.get(menuItems.size() - 1).setText("画像選択済み");
                    }
                } else {
                    menuItems.get(menuItems.size() - 1).setText("");
                    imageBytes = null;
                }
            }
        });
    }
}
