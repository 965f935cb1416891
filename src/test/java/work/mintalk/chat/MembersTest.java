/*
 * Covers the search grid (PersonListFragment), its search settings, a member's profile
 * (UserProfileFragment) and the history lists (UserListFragment) in a MainActivity signed in
 * against a fresh ChatServer. call speaks as another device by switching the static
 * ChatApplication.deviceId around AppHost.ask. grid opens the search tab. names waits for an exact
 * count and reads member names from the adapter. profile opens a cell, and history switches
 * history tabs. dialogText and yes read and confirm the latest dialog. BlockManager and
 * PersonCache are singletons, so both are cleared before sign-in.
 */
package work.mintalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static work.mintalk.chat.AppHost.shown;
import static work.mintalk.chat.AppHost.texts;
import static work.mintalk.chat.AppHost.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import chat.data.BlockManager;
import chat.data.PersonCache;
import chatserver.ChatServer;
import model.PersonItem;
import model.UserSession;
import work.mintalk.cm.common.ChatApplication;

/** 出会いのグリッドと検索条件, 会員のプロフィール, 履歴の一覧. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    private ChatServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        BlockManager.getInstance().clear();
        PersonCache.getInstance().clear();
        activity = AppHost.signIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 端末 device として要求を送り, 返信の data を返す. */
    private static JSONObject call(String device, int code, String... kv) throws Exception {
        // The whole app reads deviceId, so it is put back in finally even when the request throws.
        // Otherwise later requests would go out as the other device.
        String mine = ChatApplication.deviceId;
        Bundle params = new Bundle();
        for (int i = 0; i < kv.length; i += 2) params.putString(kv[i], kv[i + 1]);
        ChatApplication.deviceId = device;
        try {
            return AppHost.ask(code, params);
        } finally {
            ChatApplication.deviceId = mine;
        }
    }

    private JSONObject call(int code, String... kv) throws Exception {
        return call(ChatApplication.deviceId, code, kv);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** さがすタブを開き, グリッドの名前を並び順に返す. */
    private List<String> grid(int count) throws Exception {
        view(R.id.tglSearch).performClick();
        return names(count);
    }

    private List<String> names(int count) throws Exception {
        // Waiting for the exact count keeps names from being read off the previous result set.
        assertTrue(waitFor(() -> shown(activity) instanceof PersonListFragment
                && ((AbsListView) view(R.id.gridView)).getCount() == count));
        AbsListView grid = view(R.id.gridView);
        List<String> names = new ArrayList<>();
        // Names come from the adapter items, not the child views, so cells off screen are
        // included.
        for (int i = 0; i < grid.getCount(); i++) names.add(((PersonItem) grid.getItemAtPosition(i)).name);
        return names;
    }

    private UserProfileFragment profile(int cell) throws Exception {
        AbsListView grid = view(R.id.gridView);
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
        // Text in tvName means the profile reply has been applied to the screen.
        assertTrue(waitFor(() -> shown(activity) instanceof UserProfileFragment
                && ((TextView) view(R.id.tvName)).length() > 0));
        return (UserProfileFragment) shown(activity);
    }

    private static String dialogText() {
        return String.join(" ", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** 検索のあとグリッドは 301 のキャッシュを捨てて新しい結果を出す. */
    @Test
    public void gridShowsMembersByDistanceAndSearchNarrowsIt() throws Exception {
        // menuOptions is reset so that the wait below sees it filled again, with three entries.
        UserSession.menuOptions = new ArrayList<>();
        // Sets the signed-in member's position, which fixes the distance order and the km values
        // shown in the grid.
        call(202, "gps_latitude", "35.69", "gps_longitude", "139.70");
        assertEquals(List.of("さくら", "ゆうき", "みなみ", "あおい", "けんた"), grid(5));
        assertTrue(waitFor(() -> UserSession.menuOptions.size() == 3));
        AbsListView grid = view(R.id.gridView);
        List<String> cell = texts(grid.getChildAt(1));
        // The second text of a cell is an age in 歳 followed by a distance between 3.0 and 3.9 km.
        assertTrue(cell.get(1).matches("\\d+歳 3\\.\\dkm"));

        // Showing the grid asks for fine location. Granting it and answering
        // onRequestPermissionsResult must register activity.locationTracker for updates.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(location).getLocationUpdateListeners().contains(activity.locationTracker));

        view(R.id.btnSetting).performClick();
        // The "距離が近い順" text means the search options have been drawn.
        assertTrue(waitFor(() -> texts(view(R.id.menu01)).contains("距離が近い順")));
        ViewGroup rows = view(R.id.llMenuList);
        // The first option row is clicked twice before searching, and the search returns three
        // members.
        rows.getChildAt(0).performClick();
        rows.getChildAt(0).performClick();
        view(R.id.btnSearch).performClick();
        assertEquals(List.of("さくら", "みなみ", "あおい"), names(3));

        // A new peer registers and sets sex "2". After the refresh it shows fourth of four, so the
        // search settings still apply.
        call("peer-1", 101);
        call("peer-1", 202, "name", "はるか", "sex", "2");
        view(R.id.btnRefresh).performClick();
        assertEquals("はるか", names(4).get(3));
    }

    @Test
    public void profileShowsTheMemberAndItsButtonsWork() throws Exception {
        grid(5);
        UserProfileFragment fragment = profile(0);
        // Cell 0 is member "1". Its name uses the woman colour, and the profile shows area, body
        // type, a hidden field and height.
        assertEquals("1", fragment.getArguments().getString("target_id"));
        assertEquals(activity.getColor(R.color.woman), ((TextView) view(R.id.tvName)).getCurrentTextColor());
        assertTrue(texts(view(R.id.container)).containsAll(List.of("東京都 新宿区", "普通", "非公開", "160cm")));
        assertEquals(View.VISIBLE, view(R.id.llSendBar).getVisibility());

        ToggleButton favorite = view(R.id.tglFavolite);
        // The favourite toggle only changes after the dialog is confirmed, and then it matches
        // PersonCache.
        favorite.performClick();
        assertTrue(dialogText().startsWith("お気に入りに登録しますか？"));
        yes();
        assertTrue(waitFor(() -> favorite.isChecked() && PersonCache.getInstance().contains("1")));
        favorite.performClick();
        assertTrue(dialogText().startsWith("お気に入りから削除しますか？"));
        yes();
        assertTrue(waitFor(() -> !favorite.isChecked() && !PersonCache.getInstance().contains("1")));

        ToggleButton limit = view(R.id.tglLimit);
        // Confirming tglLimit leaves it unchecked and no longer clickable, and 201 then reports pt
        // "20".
        limit.performClick();
        yes();
        assertTrue(waitFor(() -> !limit.isClickable()));
        assertFalse(limit.isChecked());
        assertEquals("20", call(201).getString("pt"));

        // Tapping the avatar opens a dialog whose first content child is an image with a drawable.
        view(R.id.imgAvatar).performClick();
        ViewGroup enlarged = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(((ImageView) enlarged.getChildAt(0)).getDrawable() != null);

        ((EditText) view(R.id.edComment)).setText("こんにちは");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        view(R.id.btnClip).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The picker request is answered directly with RESULT_FIRST_USER and a CROPPED_IMAGE
        // bitmap, which this screen takes as the attachment.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_FIRST_USER, new Intent().putExtra("CROPPED_IMAGE", bitmap));
        view(R.id.btnSend).performClick();
        assertTrue(waitFor(() -> dialogText().startsWith("メッセージを送信しました")));
        assertEquals("", ((EditText) view(R.id.edComment)).getText().toString());
        // After a send, the saved draft under message_1_1 is empty as well as the box.
        assertEquals("", activity.getSharedPreferences("myprefs", 0).getString("message_1_1", null));
        // Request 501 returns the sent message with its text and a non-empty image URL.
        JSONObject sent = call(501, "target_id", "1", "message_type", "1").getJSONArray("list").getJSONObject(0);
        assertEquals("こんにちは", sent.getString("message"));
        assertFalse(sent.getString("attached_image_url").isEmpty());

        view(R.id.btnRecption).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof TalkFragment));
        // btnRecption opens TalkFragment for the same member, passed as TargetID.
        assertEquals("1", shown(activity).getArguments().getString("TargetID"));
    }

    /** 履歴のタブ tab を押し, 先頭が first の行が出るまで待って一覧の文字を返す. */
    private List<String> history(int tab, String first) throws Exception {
        // The history list must be loaded before a tab is pressed. The second wait requires first
        // as the very first text, so rows of the previous tab are not read.
        assertTrue(waitFor(() -> shown(activity) instanceof UserListFragment
                && ((ListView) view(R.id.listView)).getAdapter() != null));
        view(tab).performClick();
        assertTrue(waitFor(() -> texts(view(R.id.listView)).indexOf(first) == 0));
        return texts(view(R.id.listView));
    }

    @Test
    public void historyTabsListVisitorsVisitedAndFavourites() throws Exception {
        // peer-1 sends 302 naming the signed-in member, so it shows under tglMenu01. The signed-in
        // member sends 302 for "2" and 303 for "3", which show under tglMenu02 and tglMenu03.
        call("peer-1", 101);
        call("peer-1", 202, "name", "はるか");
        call("peer-1", 302, "target_u_persons_id", UserSession.ProfileFields.userId);
        call(302, "target_u_persons_id", "2");
        call(303, "target_u_persons_id", "3");
        view(R.id.tglHistory).performClick();
        List<String> visitors = history(R.id.tglMenu01, "はるか");
        assertEquals(List.of("はるか", "東京都 新宿区"), visitors.subList(0, 2));
        assertTrue(visitors.get(2).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals(List.of("みなみ", "大阪府 大阪市", "大阪で働いています。気軽に話しかけてください。"), history(R.id.tglMenu03, "みなみ"));
        // Loading the tglMenu03 list puts member "3" into PersonCache.
        assertTrue(PersonCache.getInstance().contains("3"));

        ListView list = view(R.id.listView);
        View row = list.getChildAt(0);
        // A down at x 10 and an up at x 200 make a rightward drag on the first row. After 200 ms
        // of main looper time its delete icon must be visible.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgDelete).getVisibility());
        // Clicking the row in this state asks to remove the favourite. OK empties the list, and
        // 300 with type "3" confirms the server holds none.
        list.performItemClick(row, 0, 0);
        assertTrue(dialogText().startsWith("お気に入りから削除しますか？"));
        yes();
        assertTrue(waitFor(() -> ((ListView) view(R.id.listView)).getCount() == 0));
        assertEquals(0, call(300, "type", "3").getJSONArray("list").length());

        history(R.id.tglMenu02, "ゆうき");
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> shown(activity) instanceof UserProfileFragment));
        // The tglMenu02 row for ゆうき opens the profile of member "2".
        assertEquals("2", shown(activity).getArguments().getString("target_id"));
    }

    /** ブロックした会員は, キャッシュの 301 から描き直したグリッドにも出ない. */
    @Test
    public void anEmptyCommentIsRefusedAndABlockedMemberLeavesTheCachedGrid() throws Exception {
        grid(5);
        // Cell 1 is member "2". Sending with an empty comment is refused with a dialog.
        profile(1);
        view(R.id.btnSend).performClick();
        assertTrue(dialogText().startsWith("メッセージを入力してください"));
        ((EditText) view(R.id.edComment)).setText("やあ");
        view(R.id.btnSend).performClick();
        assertTrue(waitFor(() -> dialogText().startsWith("メッセージを送信しました")));
        JSONObject talk = call(501, "target_id", "2", "message_type", "1");
        // The text-only comment arrives as one message with an empty image URL.
        assertEquals(1, talk.getJSONArray("list").length());
        assertEquals("", talk.getJSONArray("list").getJSONObject(0).getString("attached_image_url"));

        view(R.id.btnBlock).performClick();
        yes();
        // Blocking member "2" leaves four names without ゆうき.
        assertEquals(List.of("さくら", "みなみ", "けんた", "あおい"), names(4));
    }

    /** 項目の欠けた 301 の返信は前のグリッドを残すので, どのセルも開ける. */
    @Test
    public void aListReplyMissingAFieldKeepsTheGridItHad() throws Exception {
        grid(5);
        JSONObject person = new JSONObject().put("u_persons_id", "9").put("name", "なな");
        ((PersonListFragment) shown(activity)).onResult(301, 0, "", new JSONObject().put("list", new JSONArray().put(person)));
        profile(4);
    }

    /** 画面が作り直された後も, ホームのタブで会話一覧に戻る. */
    @Test
    public void homeTabSwitchesBackAfterTheScreenIsRecreated() throws Exception {
        // A controller is built here so that recreate() can be called. After recreation the home
        // tab must still switch fragments.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(waitFor(() -> shown(activity) instanceof MessageListFragment));
        grid(5);
        activity = controller.recreate().get();
        view(R.id.tglHome).performClick();
        assertTrue(waitFor(() -> shown(activity) instanceof MessageListFragment));
    }

    /** サーバーでお気に入りでも PersonCache になければ未登録として扱う. タブを戻した後に届いた 3 の返信は行を出さない. */
    @Test
    public void favouriteStateComesFromPersonCacheAndListsShowOnlyTheirType() throws Exception {
        // The server records member "1" as a favourite, but PersonCache was cleared, so the
        // profile toggle starts unchecked and offers to register.
        call(303, "target_u_persons_id", "1");
        grid(5);
        profile(0);
        assertFalse(((ToggleButton) view(R.id.tglFavolite)).isChecked());
        view(R.id.tglFavolite).performClick();
        assertTrue(dialogText().startsWith("お気に入りに登録しますか？"));

        view(R.id.tglHistory).performClick();
        history(R.id.tglMenu02, "さくら");
        // Switching to tglMenu03 and straight back to tglMenu02 must end with an empty list, not
        // tab 3's rows, and member "1" still absent from PersonCache.
        view(R.id.tglMenu03).performClick();
        view(R.id.tglMenu02).performClick();
        assertTrue(waitFor(() -> ((ListView) view(R.id.listView)).getCount() == 0));
        assertFalse(PersonCache.getInstance().contains("1"));
    }
}
