/*
 * Launches MainActivity against a local ChatServer and follows each start-up branch: a signed-in
 * device landing on the conversation list, a first start that fills and submits the registration
 * form, an empty nickname, and a communication failure. It also covers a forced update, a closing
 * message, and a shortage of points. setUp resets the static UserSession fields, so each start
 * depends on the server's replies rather than on a previous test's session. The private helpers
 * drive whichever dialog was shown last and then idle the main looper, so a click's posted work
 * has run before the next assertion.
 */
package work.mintalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.DocumentFragment;
import app.ui.PurchaseWebFragment;
import chatserver.ChatServer;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import model.UserSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 起動, ログインと登録: 既知の端末の起動, 初回起動からの登録, 結果コードとエラーの分かれ道. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRegistrationTest {
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        UserSession.ProfileFields.userId = "";
        UserSession.ProfileFields.name = "";
        UserSession.ProfileFields.avatar = null;
        UserSession.pushNotificationId = "";
        // Regions get a fresh list so the first-start test checks the list loaded by this run.
        UserSession.regions = new ArrayList<>();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void knownDeviceStartsOnConversationList() throws Exception {
        MainActivity activity = AppHost.signIn(server);
        assertTrue(AppHost.shown(activity) instanceof MessageListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        assertEquals("テスト", UserSession.ProfileFields.name);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token upload may finish after the list is shown, so the server profile is polled
        // until it holds the token.
        assertTrue(AppHost.waitFor(() -> token.equals(profile().optString("push_notification_id"))));
    }

    @Test
    public void firstStartRegistersThroughTheForm() throws Exception {
        MainActivity activity = firstStart();
        // Index 1 of the regions list is the prefecture the area pick below chooses.
        assertEquals("大阪府", UserSession.regions.get(1).name);
        int[] links = {R.id.tvUserCustom, R.id.tvPolicy};
        String[] titles = {"利用規約", "プライバシーポリシー"};
        for (int i = 0; i < 2; i++) {
            // The title is copied into a local because the loop counter is not effectively final
            // and cannot be used in the lambda.
            String title = titles[i];
            AppHost.shown(activity).getView().findViewById(links[i]).performClick();
            assertTrue(AppHost.waitFor(() -> AppHost.shown(activity) instanceof DocumentFragment
                    && AppHost.texts(AppHost.shown(activity).getView()).contains(title)));
            // Popping the back stack returns to the registration form before the next link is
            // tried.
            activity.getSupportFragmentManager().popBackStack();
            assertTrue(AppHost.waitFor(() -> AppHost.shown(activity) instanceof ProfileEditFragment));
        }
        View form = AppHost.shown(activity).getView();
        type(form, R.id.tvName, "花子");
        type(form, R.id.tvSelfIntro, "よろしく");
        form.findViewById(R.id.tvBirth).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1995, 3, 5);
        ok();
        assertEquals("1995年04月05日", ((TextView) form.findViewById(R.id.tvBirth)).getText().toString());
        form.findViewById(R.id.tglWoman).performClick();
        form.findViewById(R.id.tvArea).performClick();
        // The first pick chooses index 1 in the prefecture list and the second index 1 in the city
        // list that replaces it.
        pick(1);
        pick(1);
        assertEquals("大阪府 堺市", ((TextView) form.findViewById(R.id.tvArea)).getText().toString());

        // A 300 by 200 PNG in the cache directory serves as the picked image, handed over as a
        // file URI.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        form.findViewById(R.id.imgAvatar).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop screen is built from the intent the form started, and its button finishes it;
        // its result code and intent are then passed back to the form as if the platform returned
        // them.
        CorpImageViewActivity cropper = Robolectric.buildActivity(CorpImageViewActivity.class, crop).setup().get();
        cropper.findViewById(R.id.btnSetting).performClick();
        assertTrue(cropper.isFinishing());
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Bitmap avatar = UserSession.ProfileFields.avatar;
        // The avatar is expected to be 200 pixels wide, the source image's shorter side.
        assertEquals(200, avatar.getWidth());
        ImageView avatarView = form.findViewById(R.id.imgAvatar);
        // The check compares bitmap identity, so the form must show the same object kept in the
        // session.
        assertTrue(AppHost.waitFor(() -> ((BitmapDrawable) avatarView.getDrawable()).getBitmap() == avatar));

        form.findViewById(R.id.btnRegist).performClick();
        // The registration click opens a dialog; only after its positive button is pressed does
        // the list screen appear.
        ok();
        assertTrue(AppHost.waitFor(() -> AppHost.shown(activity) instanceof MessageListFragment));
        JSONObject saved = profile();
        // Joining the fields gives one assertion: sex 2 follows the woman toggle, and 27 and 2702
        // are the prefecture and city picked above.
        assertEquals("花子 よろしく 2 1995-04-05 27 2702", saved.getString("name") + " " + saved.getString("self_introduction") + " "
                + saved.getString("sex") + " " + saved.getString("birthday") + " " + saved.getString("m_prefectures_id") + " "
                + saved.getString("m_citys_id"));
        assertTrue(saved.getString("image_url").endsWith("upload.png"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), saved.getString("push_notification_id"));
        assertEquals(saved.getString("u_persons_id"), UserSession.ProfileFields.userId);
    }

    /** 初回起動: エラー 11 は黙って 101 に進み, 空のニックネームはエラーだけで何も送らない. */
    @Test
    public void emptyNicknameSendsNothing() throws Exception {
        MainActivity activity = firstStart();
        assertNull(ShadowDialog.getLatestDialog());
        AppHost.shown(activity).getView().findViewById(R.id.btnRegist).performClick();
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("ニックネームを入力してください"));
        ok();
        // The nickname on the server is still empty, since nothing was registered.
        assertEquals("", profile().getString("name"));
    }

    @Test
    public void otherErrorAtStartShowsItAndFinishes() throws Exception {
        // With the server stopped the start-up request fails, which must show the communication
        // error and finish the activity.
        server.stop();
        MainActivity activity = AppHost.launch();
        assertTrue(AppHost.waitFor(activity::isFinishing));
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("通信エラーが発生しました"));
    }

    @Test
    public void forceUpdateOpensUpdateUrlAndFinishes() throws Exception {
        server.updateUrl = server.url() + "update";
        MainActivity activity = AppHost.launch();
        // The wait covers the start-up reply; pressing OK on the update dialog must open the
        // update URL and finish.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ok();
        assertEquals(Uri.parse(server.updateUrl), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    /** 終了メッセージ: 自分の ID が一覧にないと閉じず, あると閉じる. */
    @Test
    public void closingMessageFinishesOnlyListedUsers() throws Exception {
        AppHost.signIn(server);
        server.closingMessage = "サービスを終了します";
        // The first ID list lacks this user's ID and the second appends it, so only the second is
        // longer than one character and only then must the activity finish.
        for (String ids : new String[]{"0", "0," + UserSession.ProfileFields.userId}) {
            server.closingUserIds = ids;
            // The dialog from the previous round stays the latest one, so the wait compares
            // against it to find the new message.
            Dialog before = ShadowDialog.getLatestDialog();
            MainActivity activity = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before
                    && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("サービスを終了します")));
            ok();
            assertEquals(ids.length() > 1, activity.isFinishing());
        }
    }

    /** エラー 14: ポイント不足は購入ページを勧め, 購入で購入ページを開く. */
    @Test
    public void notEnoughPointsOffersPurchasePage() throws Exception {
        MainActivity activity = AppHost.signIn(server);
        // Three 305 requests for different targets spend points, so the fourth, made through the
        // profile screen, runs short.
        for (String id : new String[]{"1", "2", "3"}) {
            Bundle spend = new Bundle();
            spend.putString("target_u_persons_id", id);
            AppHost.ask(305, spend);
        }
        Bundle args = new Bundle();
        args.putString("target_id", "4");
        UserProfileFragment member = new UserProfileFragment();
        member.setArguments(args);
        activity.showFragment(member, true);
        assertTrue(AppHost.waitFor(() -> member.getView() != null));
        // The limit button asks for confirmation first; after OK the shortage produces the
        // purchase offer, and its OK opens the purchase page.
        member.getView().findViewById(R.id.tglLimit).performClick();
        ok();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("ポイントが足りません。ポイントを購入しますか？")));
        ok();
        assertTrue(AppHost.waitFor(() -> AppHost.shown(activity) instanceof PurchaseWebFragment));
    }

    /** 未登録の端末で起動し, 登録画面が出るまで待つ. */
    private static MainActivity firstStart() throws Exception {
        MainActivity activity = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppHost.shown(activity) instanceof ProfileEditFragment));
        return activity;
    }

    private static JSONObject profile() {
        try {
            // Checked exceptions become AssertionError so profile() can be called inside waitFor
            // lambdas.
            return AppHost.ask(201, new Bundle());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void type(View form, int id, String text) {
        form.findViewById(id).performClick();
        // type relies on the dialog holding one EditText anywhere in its view tree, and after OK
        // checks that the form field shows the text.
        find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        ok();
        assertEquals(text, ((TextView) form.findViewById(id)).getText().toString());
    }

    private static EditText find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: the first EditText found in a nested group is returned at once; null
            // means the tree has none.
            EditText found = child instanceof EditText ? (EditText) child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** 出ているダイアログの肯定ボタンを押す. */
    private static void ok() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Idling runs the button's posted work before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
