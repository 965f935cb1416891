/*
 * Drives the conversation list and the talk screen of a signed-in MainActivity against a fresh
 * ChatServer. Other members act as separate device ids that send requests straight through
 * WebApiClient in call. says uses it to get a member id, set a name and post a message to the
 * signed-in user. refresh reloads the list so that their rows appear. The other helpers read rows
 * as text, open a row into TalkFragment, type and send, pop back to the list, swipe a row to its
 * delete button and read the latest dialog. Tests cover tabs, unread marks, blocking, deletion
 * rules, favourites, drafts and images.
 */
package work.mintalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import chatserver.ChatServer;

import chat.data.BlockManager;
import chat.data.PersonCache;
import model.UserSession;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webapi.WebApiClient;
import work.mintalk.cm.common.ChatApplication;

/** 会話一覧とトーク. 相手の会員は別の端末として代役サーバーに登録して送る. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private ChatServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // BlockManager is a singleton, and clearing it keeps blocks made in earlier tests from
        // hiding rows.
        BlockManager.getInstance().clear();
        activity = AppHost.signIn(server);
        // 最初の一覧 (500) を待つ. 遅れて届くと, 相手が送った後の一覧を古い返信で塗り替える
        AppHost.waitFor(() -> ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 端末 device から要求 code (file があれば upload.png 付き) を送り, 返信の data を返す. */
    private static JSONObject call(String device, int code, byte[] file, String... kv) throws Exception {
        // A one-element array lets the anonymous listener hand its result out to the waiting code.
        JSONObject[] out = new JSONObject[1];
        Bundle params = new Bundle();
        for (int i = 0; i < kv.length; i += 2) params.putString(kv[i], kv[i + 1]);
        new WebApiClient(null, new WebApiClient.ResultListener() {
            public void onResult(int c, int result, String message, JSONObject data) {
                out[0] = data;
            }

            public void onFailure(int c, int error, String message) {
                // A failure stores an empty object, so the wait still ends, and callers then fail
                // on the missing keys.
                out[0] = new JSONObject();
            }
        }, device, "work.mintalk.chat", "1").send(code, params, "upload.png", file, false);
        AppHost.waitFor(() -> out[0] != null);
        return out[0];
    }

    /** 端末 device の会員 name が自分に種別 type で text (file 付き) を送る. 相手の会員 ID を返す. */
    private static String says(String device, String name, String type, String text, byte[] file) throws Exception {
        // The message type decides the tab. In these tests type "1" rows show under tglMenu03 and
        // type "2" rows under tglMenu04.
        String id = call(device, 101, null).getString("u_persons_id");
        call(device, 202, null, "name", name);
        call(device, 504, file, "target_id", UserSession.ProfileFields.userId, "message_type", type, "message", text);
        return id;
    }

    private ListView list() throws Exception {
        // Waiting for at least one row keeps getChildAt from returning null in the callers.
        AppHost.waitFor(() -> AppHost.shown(activity) instanceof MessageListFragment
                && ((ListView) activity.findViewById(R.id.listView)).getCount() > 0);
        return activity.findViewById(R.id.listView);
    }

    /** 更新ボタン: ブロック一覧 (517) を読み直して一覧を読み込む. */
    private ListView refresh() throws Exception {
        activity.findViewById(R.id.btnRefresh).performClick();
        return list();
    }

    private TalkFragment open(int row) throws Exception {
        ListView rows = list();
        // The same row index serves as the view, the position and the id.
        rows.performItemClick(rows.getChildAt(row), row, row);
        // The talk screen reuses the listView id, so a non-empty list here means its messages have
        // loaded.
        AppHost.waitFor(() -> AppHost.shown(activity) instanceof TalkFragment
                && ((ListView) activity.findViewById(R.id.listView)).getCount() > 0);
        return (TalkFragment) AppHost.shown(activity);
    }

    private EditText input() {
        return activity.findViewById(R.id.edMessage);
    }

    private void send(String text) {
        input().setText(text);
        activity.findViewById(R.id.btnSend).performClick();
    }

    private List<String> back() throws Exception {
        // Popping the back stack returns to MessageListFragment, and list() waits until its rows
        // are there again.
        activity.getSupportFragmentManager().popBackStack();
        return AppHost.texts(list());
    }

    /** 行 row を横に払い, 出た削除ボタンを押す. */
    private void swipeDelete(ListView rows, int row) {
        View child = rows.getChildAt(row);
        // The touch starts 10 px from the right edge at mid-row and moves to x 10 within 50 ms, a
        // leftward drag across the row.
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rows.getWidth() - 10, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y, 0));
        ((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
    }

    private static List<String> dialog() {
        return AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void listShowsConversationsByTabAndNewMembers() throws Exception {
        says("peer-1", "はるか", "1", "こんにちは", null);
        says("peer-2", "あきら", "2", "やあ", null);
        ListView rows = refresh();
        assertEquals(150, activity.findViewById(R.id.imgSiteView).getLayoutParams().height);
        List<String> texts = AppHost.texts(rows);
        // Row texts run name, area and message, with the unread mark "1" at index 4. あきら sent last
        // and comes first.
        assertEquals(List.of("あきら", "東京都 新宿区", "やあ"), texts.subList(0, 3));
        assertEquals("1", texts.get(4));
        assertEquals("はるか", texts.get(5));
        assertEquals(0x88ff0000, ((TextView) rows.getChildAt(0).findViewById(R.id.tvComment)).getCurrentTextColor());

        // tglMenu04 narrows the list to the one type "2" conversation.
        activity.findViewById(R.id.tglMenu04).performClick();
        assertTrue(AppHost.waitFor(() -> rows.getCount() == 1));
        assertEquals("あきら", AppHost.texts(rows).get(0));

        // tglMenu02 shows members the server already holds instead of conversations. Tapping the
        // first opens UserProfileFragment with target_id "1".
        activity.findViewById(R.id.tglMenu02).performClick();
        assertTrue(AppHost.waitFor(() -> rows.getCount() > 1));
        assertEquals(List.of("さくら", "東京都 新宿区", "映画と旅行が好きです。よろしくお願いします。"), AppHost.texts(rows.getChildAt(0)));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> AppHost.shown(activity) instanceof UserProfileFragment);
        assertEquals("1", AppHost.shown(activity).getArguments().getString("target_id"));
    }

    @Test
    public void talkSendsAndTheListShowsItOnTop() throws Exception {
        says("peer-1", "はるか", "1", "こんにちは", null);
        says("peer-2", "あきら", "1", "はじめまして", null);
        // Both peers use type "1", and the later sender, あきら, is on top, so row 1 opened below is
        // はるか.
        assertEquals("あきら", AppHost.texts(refresh()).get(0));

        open(1);
        ListView talk = activity.findViewById(R.id.listView);
        List<String> texts = AppHost.texts(talk);
        assertEquals(List.of("はるか", "こんにちは"), texts.subList(0, 2));
        // Each talk row shows name, message and a time as two digits, a colon and two digits.
        assertTrue(texts.get(2).matches("\\d\\d:\\d\\d"));
        send("元気です");
        assertTrue(AppHost.waitFor(() -> talk.getCount() == 2));
        assertEquals("元気です", AppHost.texts(talk.getChildAt(1)).get(0));
        // A successful send also clears the input box.
        assertEquals("", input().getText().toString());

        // Back in the list, はるか moves to the top with the sent text as the row's message.
        texts = back();
        assertEquals("はるか", texts.get(0));
        assertEquals("元気です", texts.get(2));
    }

    @Test
    public void listLeavesOutBlockedMembersAndAnOpenedRowLosesItsUnreadFlag() throws Exception {
        says("peer-1", "はるか", "1", "こんにちは", null);
        String blocked = says("peer-2", "あきら", "1", "はじめまして", null);
        // The signed-in device sends 502 with message_type "5" about the second peer, and after
        // the refresh only はるか may remain.
        call(ChatApplication.deviceId, 502, null, "target_id", blocked, "message_type", "5");
        ListView rows = refresh();
        assertTrue(AppHost.waitFor(() -> rows.getCount() == 1));
        assertEquals("はるか", AppHost.texts(rows).get(0));
        assertTrue(AppHost.texts(rows).contains("1"));

        // Opening an unread row passes IsNotRead true to TalkFragment. On return, the "1" mark is
        // gone.
        assertTrue(open(0).getArguments().getBoolean("IsNotRead"));
        assertFalse(back().contains("1"));
    }

    @Test
    public void swipedRowIsDeletedAfterAsking() throws Exception {
        says("peer-1", "はるか", "1", "こんにちは", null);
        says("peer-2", "あきら", "2", "やあ", null);
        ListView rows = refresh();
        swipeDelete(rows, 0);
        assertEquals("このメッセージを削除しますか？", dialog().get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> rows.getCount() == 1));
        assertEquals("はるか", AppHost.texts(rows).get(0));
    }

    /** ヘルプからのお問い合わせ (504, 種別 3, 相手 "0") は運営事務局の行になり, 消せない. */
    @Test
    public void anInquiryShowsAsTheOfficeRowThatCannotBeDeleted() throws Exception {
        says("peer-1", "はるか", "1", "こんにちは", null);
        refresh();
        // CommentPostFragment goes straight into the container and onto the back stack, so back()
        // can return to the list.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new CommentPostFragment()).addToBackStack(null).commit();
        assertTrue(AppHost.waitFor(() -> AppHost.shown(activity) instanceof CommentPostFragment));
        EditText comment = activity.findViewById(R.id.edComment);
        comment.setText("質問があります");
        activity.findViewById(R.id.btnSend).performClick();
        // An empty comment box marks the end of the send.
        assertTrue(AppHost.waitFor(() -> comment.length() == 0));
        back();
        ListView rows = refresh();
        // The inquiry adds a second row, and it sorts first with a date and time instead of the
        // talk's time alone.
        assertTrue(AppHost.waitFor(() -> rows.getCount() == 2));
        List<String> texts = AppHost.texts(rows.getChildAt(0));
        assertEquals(List.of("運営事務局", "質問があります"), texts.subList(0, 2));
        assertTrue(texts.get(2).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        swipeDelete(rows, 0);
        // The refusal comes as a toast rather than a confirmation dialog.
        assertEquals("お問い合わせは削除できません", ShadowToast.getTextOfLatestToast());
    }

    /** 新メンバーのタブの行は, 会話一覧より後ろの行でも消せないと言われる. */
    @Test
    public void aNewMemberRowCannotBeDeleted() throws Exception {
        activity.findViewById(R.id.tglMenu02).performClick();
        ListView rows = activity.findViewById(R.id.listView);
        assertTrue(AppHost.waitFor(() -> rows.getCount() > 1));
        // Row 1 is swiped rather than row 0, so the refusal does not depend on the row being
        // first.
        swipeDelete(rows, 1);
        assertEquals("新メンバーは削除できません", ShadowToast.getTextOfLatestToast());
    }

    /** 友だちのトークで送ると, 友だちタブの一覧が新しいメッセージになり, グループのタブには入らない. */
    @Test
    public void aMessageSentInAFriendTalkGoesToTheFriendsTab() throws Exception {
        says("peer-1", "はるか", "1", "こんにちは", null);
        says("peer-2", "あきら", "2", "やあ", null);
        ListView rows = refresh();
        // The type "1" tab holds one row. tglMenu04 then shows あきら's type "2" conversation, which
        // is opened.
        activity.findViewById(R.id.tglMenu03).performClick();
        assertTrue(AppHost.waitFor(() -> rows.getCount() == 1));
        activity.findViewById(R.id.tglMenu04).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(rows).get(0).equals("あきら")));
        open(0);
        send("元気です");
        assertTrue(AppHost.waitFor(() -> ((ListView) activity.findViewById(R.id.listView)).getCount() == 2));
        assertEquals("元気です", back().get(2));

        // tglMenu03 must still list はるか and must not pick up あきら's conversation.
        activity.findViewById(R.id.tglMenu03).performClick();
        ListView tab = activity.findViewById(R.id.listView);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(tab).contains("はるか")));
        assertFalse(AppHost.texts(tab).contains("あきら"));
    }

    /** トークのお気に入りボタンは登録していない相手で外れて始まり, 登録と削除の後はその状態を映す. */
    @Test
    public void talkFavouriteToggleFollowsTheFavouriteState() throws Exception {
        // PersonCache is cleared so that the toggle's starting state cannot come from an earlier
        // test.
        PersonCache.getInstance().clear();
        String peer = says("peer-1", "はるか", "1", "こんにちは", null);
        refresh();
        open(0);
        ToggleButton favorite = activity.findViewById(R.id.tglFavolite);
        assertFalse(favorite.isChecked());
        // Each press asks for confirmation, and after OK both the toggle and PersonCache must
        // agree.
        favorite.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> favorite.isChecked() && PersonCache.getInstance().contains(peer)));
        favorite.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> !favorite.isChecked() && !PersonCache.getInstance().contains(peer)));
    }

    @Test
    public void draftIsRestoredAndAnEmptyMessageIsRefused() throws Exception {
        says("peer-1", "はるか", "1", "こんにちは", null);
        refresh();
        open(0);
        // Text left in the box is kept on leaving. On reopening, IsNotRead is false because the
        // first open already read the row.
        input().setText("下書き");
        back();
        assertFalse(open(0).getArguments().getBoolean("IsNotRead"));
        assertEquals("下書き", input().getText().toString());

        // Sending with an empty box shows a dialog instead of posting.
        send("");
        assertEquals("メッセージを入力してください", dialog().get(0));
    }

    @Test
    public void ownImageOpensAtOnceAndTheOtherSidesAsks505First() throws Exception {
        // The peer attaches a one-byte file. The signed-in device then sends 305 naming that peer
        // before the list reloads.
        String peer = says("peer-1", "はるか", "1", "写真", new byte[]{1});
        call(ChatApplication.deviceId, 305, null, "target_u_persons_id", peer);
        refresh();
        open(0);
        ShadowActivity shadow = shadowOf(activity);
        // With image permission granted, the clip button goes straight to the picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        View clip = activity.findViewById(R.id.btnClip);
        assertEquals(View.VISIBLE, clip.getVisibility());
        clip.performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // The picker result leads to CorpImageViewActivity. Its RESULT_FIRST_USER reply with a
        // CROPPED_IMAGE bitmap becomes the attachment of the next send.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CorpImageViewActivity.class.getName(), crop.getComponent().getClassName());
        shadow.receiveResult(crop, Activity.RESULT_FIRST_USER,
                new Intent().putExtra("CROPPED_IMAGE", Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888)));
        // Earlier started activities are cleared so that the checks below see only the intents
        // from the image taps.
        shadow.clearNextStartedActivities();
        send("わたしの写真");
        ListView rows = activity.findViewById(R.id.listView);
        assertTrue(AppHost.waitFor(() -> rows.getCount() == 2));

        rows.getChildAt(1).findViewById(R.id.tvMyPicture).performClick();
        Intent own = shadow.getNextStartedActivity();
        assertEquals(ImageActivityView.class.getName(), own.getComponent().getClassName());
        String ownUrl = own.getStringExtra("image_url");
        // points is emptied so that the "20" read at the end shows it was written back while the
        // peer's image was opened.
        UserSession.ProfileFields.points = "";
        rows.getChildAt(0).findViewById(R.id.tvPicture).performClick();
        // The peer's image starts nothing at once, and the viewer only appears later, hence the
        // wait.
        assertNull(shadow.getNextStartedActivity());
        Intent[] other = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (other[0] = shadow.getNextStartedActivity()) != null));
        assertTrue(other[0].getStringExtra("image_url").endsWith("_upload.png"));
        assertNotEquals(ownUrl, other[0].getStringExtra("image_url"));
        assertEquals("20", UserSession.ProfileFields.points);
    }
}
