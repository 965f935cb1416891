/*
 * Drives the settings screens of a signed-in MainActivity against a local ChatServer by clicking
 * menu rows and dialog buttons. Each step then checks three things: the row's shown value, static
 * UserSession fields, and the profile the server returns for request 201. setUp clears the
 * session's menu options, signs in and waits for SettingsFragment, so every test starts from that
 * screen. Helpers read a row's value, open a row and wait for a given fragment class, and fill the
 * text dialog a row opens. dialog() and dialogText() always read the most recently shown dialog,
 * so each step acts on whatever dialog the previous click opened.
 */
package work.mintalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static work.mintalk.chat.AppHost.shown;
import static work.mintalk.chat.AppHost.texts;
import static work.mintalk.chat.AppHost.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.DocumentFragment;
import app.ui.HelpFragment;
import app.ui.MenuFragment;
import chatserver.ChatServer;
import model.UserSession;

/** 設定・ヘルプ・プロフィールメニュー. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ChatServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
        // menuOptions is static and survives between tests; clearing it lets the self-introduction
        // test wait for exactly the three options this run loads.
        UserSession.menuOptions.clear();
        activity = AppHost.signIn(server);
        activity.findViewById(R.id.btnSetting).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof SettingsFragment));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static JSONObject profile() throws Exception {
        // Request 201 returns the member's stored profile; the withdraw test expects null once the
        // member is gone.
        return AppHost.ask(201, new Bundle());
    }

    private String value(int row) {
        // Rows share the tvMenuValue child ID, so the row is found first and the value is looked
        // up inside it.
        return ((TextView) activity.findViewById(row).findViewById(R.id.tvMenuValue)).getText().toString();
    }

    private boolean open(int row, Class<? extends Fragment> screen) throws Exception {
        activity.findViewById(row).performClick();
        // The wait's result is returned rather than asserted so callers wrap it in assertTrue;
        // isInstance also accepts subclasses of the screen.
        return waitFor(() -> screen.isInstance(shown(activity)));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        // Joining every text in the dialog's view tree lets callers match a message wherever the
        // dialog places it.
        return String.join(" ", texts(dialog().getWindow().getDecorView()));
    }

    /** MenuItem の文字入力ダイアログに打ち込んで OK. */
    private void type(int row, String text) {
        activity.findViewById(row).performClick();
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK handler posted, so callers see its effect as
        // soon as type returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passPersonComToggleIsPostedAndTheReplyRefreshesTheRow() throws Exception {
        assertEquals("しない", value(R.id.menu31));
        activity.findViewById(R.id.menu31).performClick();
        // Waiting on the session flag covers the round trip; the row text and the server value are
        // checked only after the reply has arrived.
        assertTrue(waitFor(() -> "1".equals(UserSession.ProfileFields.passPersonComFlag)));
        assertEquals("する", value(R.id.menu31));
        assertEquals("1", profile().getString("pass_person_com_flag"));
    }

    /** 検索設定は 402 の値を出し, 保存 (403) が通ると設定画面へ戻る. */
    @Test
    public void searchSettingsAreSavedAndTheScreenGoesBack() throws Exception {
        assertTrue(open(R.id.menu32, SearchSettingsFragment.class));
        // Waiting for the loaded value before clicking makes the click toggle the setting 402
        // returned rather than a value shown before loading finished.
        assertTrue(waitFor(() -> value(R.id.menu01).equals("しない")));
        activity.findViewById(R.id.menu01).performClick();
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof SettingsFragment));
        // Request 402 is asked again to read what the save stored.
        assertEquals("0", AppHost.ask(402, new Bundle()).getString("notification_flag"));
    }

    @Test
    public void helpListsGuidesFromTheServerAndWithdrawRemovesTheMember() throws Exception {
        assertTrue(open(R.id.menu44, HelpFragment.class));
        assertTrue(waitFor(() -> texts(activity.findViewById(R.id.helplist)).contains("ポイントについて")));
        assertTrue(texts(activity.findViewById(R.id.helplist)).containsAll(List.of("このアプリとは", "退会について")));
        ViewGroup list = activity.findViewById(R.id.helplist);
        // The second-to-last row is expected to be the points guide, as the title assertion below
        // checks.
        list.getChildAt(list.getChildCount() - 2).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof DocumentFragment));
        assertEquals("ポイントについて", shown(activity).getArguments().getString("HelpTitle"));
        // 退会の行は無効で作られるので, 退会画面は直接開く
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new WithdrawFragment()).addToBackStack(null).commit();
        // Waiting for three radio buttons ensures the reasons have loaded before the first one is
        // checked as the default selection.
        assertTrue(waitFor(() -> ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildCount() == 3));
        RadioGroup reasons = activity.findViewById(R.id.radioGroup);
        assertEquals(reasons.getChildAt(0).getId(), reasons.getCheckedRadioButtonId());
        activity.findViewById(R.id.btnResig).performClick();
        // The first positive click confirms withdrawal; the second dismisses the acceptance
        // message, after which a DocumentFragment replaces the screen and the server no longer has
        // a profile.
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> dialogText().contains("退会申請を受け付けました")));
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof DocumentFragment));
        assertNull(profile());
    }

    /** 退会理由を読めなかった画面で退会を確かめても落ちない. */
    @Test
    public void withdrawConfirmedWithoutTheReasonListDoesNotCrash() throws Exception {
        // Stopping the server before the screen opens leaves no reasons loaded, so confirming runs
        // without them and WithdrawFragment must still be showing afterwards.
        server.stop();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new WithdrawFragment()).addToBackStack(null).commit();
        assertTrue(waitFor(() -> shown(activity) instanceof WithdrawFragment));
        activity.findViewById(R.id.btnResig).performClick();
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof WithdrawFragment);
    }

    @Test
    public void selfIntroductionSaveReachesServerAndSession() throws Exception {
        assertTrue(open(R.id.menu24, MenuFragment.class));
        // The wait ensures the options from the server are in the session before the value of
        // menu03 is read.
        assertTrue(waitFor(() -> UserSession.menuOptions.size() == 3));
        assertEquals("公開", value(R.id.menu03));
        assertTrue(open(R.id.menu02, SelfIntroFragment.class));
        type(R.id.menu01, "よろしく");
        ((ViewGroup) activity.findViewById(R.id.llMenuList)).getChildAt(0).performClick();
        dialog().getListView().performItemClick(null, 3, 0);
        // 画像を選び, 切り抜き画面の結果を受け取ると multipart で送られる
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.findViewById(R.id.menu02).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker's result is a content URI; idling lets the app react by starting the crop
        // screen, whose intent is read next.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop result uses code 1, which is Activity.RESULT_FIRST_USER, and carries a 4 by 4
        // bitmap under CROPPED_IMAGE.
        shadowOf(activity).receiveResult(crop, 1, new Intent().putExtra("CROPPED_IMAGE", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("画像選択済み", value(R.id.menu02));
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof MenuFragment));
        assertEquals("よろしく", UserSession.ProfileFields.selfIntroduction);
        assertEquals("170", UserSession.ProfileFields.height);
        JSONObject saved = profile();
        assertEquals("よろしく", saved.getString("self_introduction"));
        assertEquals("170", saved.getString("height"));
        // The image URL the server stored after the multipart upload must match the one kept in
        // the session.
        assertEquals(saved.getString("image_url"), UserSession.ProfileFields.imageUrl);
        assertTrue(UserSession.ProfileFields.imageUrl.endsWith("upload.png"));
    }

    @Test
    public void mailDialogNeedsAllFieldsAndDataTransferNeedsAnEmail() throws Exception {
        activity.findViewById(R.id.menu22).performClick();
        Dialog mail = dialog();
        ((EditText) mail.findViewById(R.id.edMail)).setText("taro@example.jp");
        ((EditText) mail.findViewById(R.id.edPass1)).setText("pw");
        // btnMyLocation is the submit button here. With the second password empty the dialog
        // reports missing input, and with pv against pw it reports a mismatch; each error dialog
        // is dismissed before the next attempt.
        mail.findViewById(R.id.btnMyLocation).performClick();
        assertTrue(dialogText().contains("メールアドレスおよびパスワードを入力してください"));
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ((EditText) mail.findViewById(R.id.edPass2)).setText("pv");
        mail.findViewById(R.id.btnMyLocation).performClick();
        assertTrue(dialogText().contains("パスワードが一致しません"));
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ((EditText) mail.findViewById(R.id.edPass2)).setText("pw");
        mail.findViewById(R.id.btnMyLocation).performClick();
        assertTrue(waitFor(() -> value(R.id.menu22).equals("taro@example.jp")));
        assertEquals("taro@example.jp", profile().getString("email"));

        assertTrue(open(R.id.menu21, DataTransferFragment.class));
        // Counting shown dialogs checks that the first submit, with the email blank, shows none,
        // so after both submits exactly one more dialog, the success message, has appeared.
        int shownBefore = ShadowDialog.getShownDialogs().size();
        ((EditText) activity.findViewById(R.id.edPass)).setText("pw");
        activity.findViewById(R.id.btnMyLocation).performClick();
        ((EditText) activity.findViewById(R.id.edMail)).setText("taro@example.jp");
        activity.findViewById(R.id.btnMyLocation).performClick();
        assertTrue(waitFor(() -> dialogText().contains("データの引き継ぎに成功しました")));
        assertEquals(shownBefore + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void customFlagShowsRowsAndRegionNamesAreSavedAsIds() throws Exception {
        assertTrue(open(R.id.menu24, MenuFragment.class));
        assertTrue(open(R.id.menu03, CustomSettingFragment.class));
        View rows = activity.findViewById(R.id.llCustomSetting);
        // The custom rows stay hidden until the flag row menu01 is turned on.
        assertEquals(View.GONE, rows.getVisibility());
        activity.findViewById(R.id.menu01).performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        ((ViewGroup) activity.findViewById(R.id.llMenuList)).getChildAt(0).performClick();
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof MenuFragment && value(R.id.menu03).equals("カスタム")));
        JSONObject saved = profile();
        assertEquals("1", saved.getString("use_custom_flag"));
        assertEquals("0", saved.getString("open_name"));

        assertTrue(open(R.id.menu01, BasicProfileFragment.class));
        // An empty name passes the input dialog; the name error is reported only when saving.
        type(R.id.menu01, "");
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(dialogText().contains("名前を入力してください"));
        type(R.id.menu01, "じろう");
        assertTrue(waitFor(() -> {   // 101 の地域一覧が届くまで開き直す
            activity.findViewById(R.id.menu02).performClick();
            return dialog().getListView().getCount() == 3;
        }));
        // Both picks read the latest dialog: the first chooses index 1 in the prefecture list just
        // opened, the second index 1 in the city list that follows, giving 大阪府 堺市, saved as IDs 27
        // and 2702.
        dialog().getListView().performItemClick(null, 1, 0);
        dialog().getListView().performItemClick(null, 1, 0);
        assertEquals("大阪府 堺市", value(R.id.menu02));
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof MenuFragment));
        saved = profile();
        assertEquals("27", saved.getString("m_prefectures_id"));
        assertEquals("2702", saved.getString("m_citys_id"));
        assertEquals("じろう", UserSession.ProfileFields.name);
    }
}
