/*
 * Sets up process-wide state when the app starts. In onCreate it picks a device id, records
 * package and version info, creates the shared Volley request queue, logs signing-key hashes and
 * starts Adjust with a lifecycle hook. The public static fields hold their defaults until onCreate
 * runs and are then read by other classes, such as FcmListenerService when it builds its
 * WebApiClient. A static listener list lets any code ask registered RefreshListeners to refresh
 * through notifyListeners.
 */
package work.mintalk.cm.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.AdjustCredentials;
import util.DeviceIdProvider;
import util.BitmapCache;
import util.RefreshListener;

public class ChatApplication extends Application {

    public static  String deviceId = "";
    public static  String packageName = "";
    public static  String platform = "1";
    public static int versionCode = 0;
    public static String versionName = "";
    public static RequestQueue requestQueue = null;
    public static BitmapCache imageCache = new BitmapCache();

    /**
     * CopyOnWriteArrayList lets notifyListeners iterate a snapshot, so listeners may add or remove
     * themselves during a refresh without a ConcurrentModificationException. A listener added
     * twice is called twice.
     */
    private static List<RefreshListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Forwards each activity resume and pause to Adjust so the SDK can track sessions across all
     * activities; the other callbacks do nothing.
     */
    private static final class AdjustActivityCallbacks implements ActivityLifecycleCallbacks {

        /***********************************************************************
         * ActivityLifecycleCallbacks
         ***********************************************************************/
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {

        // The id source depends on whether a file named BUNDLE_ID exists in the app's private
        // files directory: if it does, DeviceIdProvider supplies the id, otherwise the platform
        // ANDROID_ID is used.
        if ( new File(getFilesDir(), "BUNDLE_ID").exists() ) {
            deviceId = DeviceIdProvider.getDeviceId(getApplicationContext());
        }
        else {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        packageName = getPackageName();
        platform = "1";
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;

            // Logs the hash of each signing certificate (a host that gives none, such as
            // Robolectric, logs nothing).
            if (packageInfo.signatures != null) for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException exception) {
        }

        try {
            // Class.forName initializes the class, so AsyncTask's static setup runs here on the
            // main thread, where Application.onCreate is called, rather than on whichever thread
            // first touches it. A missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException ignore) {

        }

        String appToken = AdjustCredentials.appToken;
        String environment = AdjustCredentials.environment;

        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);
        registerActivityLifecycleCallbacks(new AdjustActivityCallbacks());
        super.onCreate();
    }

    public static void addListener(RefreshListener listener) {
        listeners.add(listener);
    }
    public static void removeListener(RefreshListener listener) {
        listeners.remove(listener);
    }
    /**
     * Calls onRefresh on every registered listener on the caller's thread. FcmListenerService
     * calls it after saving a profile and before showing a notification.
     */
    public static void notifyListeners() {
        for(RefreshListener r: listeners)
            r.onRefresh();
    }

}
