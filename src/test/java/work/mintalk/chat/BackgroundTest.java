/*
 * Exercises work the app does away from its visible screens. This covers token and message
 * handling in FcmListenerService, location posting from MainActivity, the PopUpMonitor service and
 * its dialog activity, AdManager's picking, display, impression file and upload, and
 * BlockManager's calls and list replacement. Each test gets a fresh ChatServer from AppHost and
 * the member id that request 101 returns for this device. A RefreshListener registered with
 * ChatApplication appends "refresh" to heard, and the block callbacks append to the same list, so
 * its size and contents show which callbacks have fired. Results arrive after the calls return, so
 * the checks wait with AppHost.waitFor.
 */
package work.mintalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import chat.data.AdManager;
import chat.data.BlockManager;

import chatserver.ChatServer;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.AdItem;
import model.UserSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import util.RefreshListener;

import webapi.WebApiClient;

import work.mintalk.cm.common.ChatApplication;
import work.mintalk.cm.fcm.FcmListenerService;
import work.mintalk.cm.services.PopUpMonitor;

/** 裏で動く仕事: プッシュ, 位置, ポップアップ監視, 広告, ブロック. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the app writes its cached replies to, so keys such as
     * 500_0 or 202_35.1_139.1 can be checked directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("myprefs", 0);
    /**
     * JUnit creates a new instance for each test method, so this log always starts empty.
     */
    private final List<String> heard = new ArrayList<>();
    private final RefreshListener refresh = () -> heard.add("refresh");
    private ChatServer server;
    private String me;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // pushSendsTokenAndPostsNotification compares this id with the userId the app fills in
        // after a new token.
        me = AppHost.ask(101, new Bundle()).getString("u_persons_id");
        // The UserSession coordinates are static and would otherwise carry over between tests.
        // pushRules relies on longitude staying 0 here.
        UserSession.latitude = UserSession.longitude = 0;
        // The listener list is static, so registering in setUp and removing in tearDown keeps one
        // test's listener from counting in another.
        ChatApplication.addListener(refresh);
    }

    @After
    public void tearDown() {
        ChatApplication.removeListener(refresh);
        server.stop();
    }

    /** 登録済みの端末で MainActivity を起動し, 会話一覧が出るまで待つ (AppHost.signIn と違い, 止めるためにコントローラーを返す). */
    private static ActivityController<MainActivity> start() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // and able to take location updates.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> AppHost.shown(main.get()) instanceof MessageListFragment);
        return main;
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void pushSendsTokenAndPostsNotification() throws Exception {
        // Both coordinates are set and userId is emptied, so the new token must send the position
        // and put back the member id.
        UserSession.latitude = 35.5;
        UserSession.longitude = 139.5;
        UserSession.ProfileFields.userId = "";
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        fcm.onNewToken("token-1");
        // This single refresh entry marks the end of token handling, and only after it are userId
        // and request 201 checked.
        assertTrue(AppHost.waitFor(() -> heard.size() == 1));
        assertEquals(me, UserSession.ProfileFields.userId);
        // Request 201 returns the values the server stored, so the token and coordinates are read
        // back here, giving "token-1 35.5 139.5".
        JSONObject sent = AppHost.ask(201, new Bundle());
        assertEquals("token-1 35.5 139.5", sent.getString("push_notification_id") + " " + sent.getString("gps_latitude")
                + " " + sent.getString("gps_longitude"));

        // Three cached keys are seeded. A type "1" message must remove 500_0 and 500_2 and keep
        // 500_3, which gives [false, false, true].
        prefs.edit().putString("500_0", "{}").putString("500_2", "{}").putString("500_3", "{}").commit();
        fcm.onMessageReceived(new RemoteMessage(Map.of("type", "1", "is_notify", "1", "title", "新着", "message", "こんにちは")));
        assertEquals("[false, false, true]", List.of(prefs.contains("500_0"), prefs.contains("500_2"), prefs.contains("500_3")).toString());
        // The second entry is the refresh fired by the message with is_notify "1".
        assertEquals(2, heard.size());
        // Notification id 0 is the one checked. Its content intent must open MainActivity and
        // carry the message text, not the title, as the extra.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("my_channel_id_01", shown.getChannelId());
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("新着", shadowOf(shown).getBigText());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName() + " こんにちは", tap.getComponent().getClassName() + " " + tap.getStringExtra("message"));
    }

    @Test
    public void pushRules() throws Exception {
        // 緯度だけ分かっていても位置は送らない
        UserSession.latitude = 35.5;
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        fcm.onNewToken("token-2");
        assertTrue(AppHost.waitFor(() -> heard.size() == 1));
        // Longitude is still 0 from setUp, so only the latitude is known.
        assertFalse(AppHost.ask(201, new Bundle()).has("gps_latitude"));

        // is_notify が "1" でなければ通知もリスナーもなく, 種別 "2" は 500_0 と 500_3 を消す
        prefs.edit().putString("500_0", "{}").putString("500_2", "{}").putString("500_3", "{}").commit();
        fcm.onMessageReceived(new RemoteMessage(Map.of("type", "2", "is_notify", "0", "title", "t", "message", "m")));
        assertEquals("[false, true, false]", List.of(prefs.contains("500_0"), prefs.contains("500_2"), prefs.contains("500_3")).toString());
        // Still one entry: only the token's refresh.
        assertEquals(1, heard.size());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void locationPostsLastFixAndUpdatesWhileResumed() throws Exception {
        // Granted permissions and an enabled GPS provider let MainActivity listen for updates. The
        // last known network fix gives it a position to post as soon as it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 35.1, 139.1));
        ActivityController<MainActivity> main = start();
        // 返信は送った値のキー (202_緯度_経度) で保存される
        assertTrue(AppHost.waitFor(() -> prefs.contains("202_35.1_139.1")));

        // A GPS update while the activity is resumed must cause a new post, after which 201
        // reports the newer latitude.
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.2, 139.2));
        assertTrue(AppHost.waitFor(() -> prefs.contains("202_35.2_139.2")));
        assertEquals("35.2", AppHost.ask(201, new Bundle()).getString("gps_latitude"));

        main.pause();
        // Pausing must remove every location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void popUpMonitorShowsServerMessageUntilClosed() throws Exception {
        AppHost.signIn(server);
        // Robolectric records started services without running them, so the monitor is built from
        // the recorded intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PopUpMonitor.class.getName(), service.getComponent().getClassName());
        ServiceController<PopUpMonitor> monitor = Robolectric.buildService(PopUpMonitor.class, service).create();
        // Peeking checks for the started dialog activity without taking the intent; the next line
        // then takes it.
        assertTrue(AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent popUp = shadowOf(app).getNextStartedActivity();
        assertEquals(MPopUpActivityDialog.class.getName(), popUp.getComponent().getClassName());

        MPopUpActivityDialog activity = Robolectric.buildActivity(MPopUpActivityDialog.class, popUp).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("チャットへようこそ！", shadowOf(dialog).getMessage());
        // Pressing the positive button must finish the activity. Destroying the monitor must then
        // clear its static running flag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(activity::isFinishing));
        monitor.destroy();
        assertFalse(PopUpMonitor.isRunning());
    }

    @Test
    public void adShownRecordedOpenedAndUploaded() throws Exception {
        ActivityController<MainActivity> main = start();
        AdManager ads = AdManager.getInstance();
        // 初めて使うときの 701 は前のテストの代役サーバーに送られたかもしれないので, この代役の 701 を渡し直す.
        // 701 はまだ登録していない端末にも広告を返す (新しい端末の初回起動)
        ads.clear();
        new WebApiClient(null, ads, "new-device", ChatApplication.packageName, ChatApplication.platform).request(701);
        // pickWeightedAd returns non-null once the 701 reply has been loaded into AdManager.
        assertTrue(AppHost.waitFor(() -> ads.pickWeightedAd() != null));
        main.get().findViewById(R.id.btnSetting).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.shown(main.get()) instanceof SettingsFragment));

        // The overlay ImageView on SettingsFragment carries the bound AdItem as its tag.
        ImageView view = AppHost.shown(main.get()).getView().findViewById(R.id.imgAdOverlay);
        AdItem ad = (AdItem) view.getTag();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Each recorded display appends a line "1,<outOverlayImagesId>" to imp.csv in the app's
        // files directory, so the last line belongs to this display.
        File imp = app.getFileStreamPath("imp.csv");
        List<String> lines = Files.readAllLines(imp.toPath());
        assertEquals("1," + ad.outOverlayImagesId, lines.get(lines.size() - 1));
        // A tap starts an activity whose data is the ad's redirectUrl.
        view.performClick();
        assertEquals(ad.redirectUrl, shadowOf(app).getNextStartedActivity().getDataString());

        main.pause().stop();
        // After MainActivity stops, imp.csv must disappear.
        assertTrue(AppHost.waitFor(() -> !imp.exists()));
    }

    @Test
    public void adRules() throws Exception {
        AdManager ads = AdManager.getInstance();
        // 率 0 の広告は選ばれない. 種別 "2" は見せても記録せず, imp.csv がなければ 702 は送らない
        ads.handleAdResponse(new JSONObject("{list:[{ad_type:'1',rate:'0',mAdOutOverlayImagesId:'7',mAdOutOverlaysId:'7',imgUrl:'',"
                + "redirectUrl:''},{ad_type:'2',rate:'2',mAdOutOverlayImagesId:'8',mAdOutOverlaysId:'8',imgUrl:'',redirectUrl:''}]}"));
        // With rate 0 the first ad has no weight, so every one of twenty draws must return id "8".
        for (int i = 0; i < 20; i++) {
            assertEquals("8", ads.pickWeightedAd().outOverlayImagesId);
        }
        // The view is bound before showAd so the visibility change lands on it.
        ImageView view = new ImageView(app);
        ads.bindView(app, view);
        ads.showAd(app);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(app.getFileStreamPath("imp.csv").exists());
        // Volley の通し番号が 1 つしか進まなければ, その間に要求は積まれていない
        int sequence = ChatApplication.requestQueue.getSequenceNumber();
        ads.uploadImpressions(app);
        // Volley's getSequenceNumber increments the counter itself, so a queue that nothing was
        // added to reads exactly one higher.
        assertEquals(sequence + 1, ChatApplication.requestQueue.getSequenceNumber());

        // 広告がなければ隠す
        ads.handleAdResponse(new JSONObject("{list:[]}"));
        ads.showAd(app);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void blocksReachListenerAndListIsReplaced() throws Exception {
        // BlockManager is a singleton. initialize installs this listener, so every callback lands
        // in heard with a label.
        BlockManager blocks = BlockManager.getInstance();
        blocks.initialize(app, new BlockManager.BlockListener() {
            public void onReported(String personId) { heard.add("report " + personId); }
            public void onListRefreshed() { heard.add("list"); }
            public void onMessageSent(String personId) { heard.add("delete " + personId); }
            public void onBlocked(String personId) { heard.add("block " + personId); }
        });
        // 初めて使うときの 517 (別スレッド) が済むよう, 先に一覧を読み直す
        blocks.refreshBlockList();
        assertTrue(AppHost.waitFor(() -> heard.contains("list")));
        blocks.blockUser("1");
        assertTrue(AppHost.waitFor(() -> heard.contains("block 1")));
        assertTrue(blocks.isBlocked("1"));
        blocks.reportUser("2");
        assertTrue(AppHost.waitFor(() -> heard.contains("report 2")));
        // sendMessage reports its second argument, "3", through onMessageSent.
        blocks.sendMessage("1", "3");
        assertTrue(AppHost.waitFor(() -> heard.contains("delete 3")));

        // 一覧は足さずに置き換える
        blocks.handleBlockListResponse(new JSONObject("{list:[{block_user:'4'}]}"));
        // The reply replaces the list, so "1", blocked earlier, is gone and only "4" is blocked.
        assertFalse(blocks.isBlocked("1"));
        assertTrue(blocks.isBlocked("4"));
    }
}
