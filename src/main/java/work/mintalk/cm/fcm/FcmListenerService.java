/*
 * Receives Firebase Cloud Messaging data messages and token updates. Each incoming message clears
 * stored preference entries chosen by its type. When the message is flagged, it also posts a
 * notification that opens MainActivity and tells app listeners to refresh. A new token is sent to
 * the server as request 202 through a WebApiClient built in onCreate. The response comes back to
 * onResult, which saves the profile and notifies listeners.
 */
package work.mintalk.cm.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import model.UserSession;

import webapi.WebApiClient;

import work.mintalk.chat.MainActivity;
import work.mintalk.chat.R;
import work.mintalk.cm.common.ChatApplication;

public class FcmListenerService extends FirebaseMessagingService implements WebApiClient.ResultListener {

    private static final String TAG = FcmListenerService.class.getSimpleName();
    private WebApiClient apiClient = null;

    @Override
    public void onResult(int requestId, int result, String message, JSONObject data) {
        // Only request 202, the token upload from onNewToken, is handled; other ids are ignored.
        // An exception while saving the profile is logged, and then listeners are not notified.
        switch (requestId) {
            case 202:
                try{
                    UserSession.saveProfile(data);
                    ChatApplication.notifyListeners();
                }
                catch(Exception e){
                    e.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int requestId, int error, String message) {
        Log.e("CHAT", "[Exception] onWebApiError.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // Reads the static identity fields of ChatApplication, which the Application's onCreate
        // sets before any service is created.
        apiClient = new WebApiClient(this, this, ChatApplication.deviceId, ChatApplication.packageName, ChatApplication.platform);
    }

    // Drops the stored "500_*" preference entries so they are fetched again.
    private void clearPendingKeys(String type) {
        try {
            SharedPreferences sp = getApplication().getSharedPreferences("myprefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // Removes the _0 entry every time, then _3 when type is "2" or _2 for any other type,
            // including null or empty. For type "2" the keys removed are 500_0 and 500_3.
            editor.remove(Integer.toString(500) + "_0").apply();
            if("2".equals(type)) {
                editor.remove(Integer.toString(500) + "_3").apply();
            }
            else {
                editor.remove(Integer.toString(500) + "_2").apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {

            String message = "";
            String title = "";
            String isNotify = "";
            String type = "";
            Map<String, String> data = remoteMessage.getData();
            // An empty payload leaves all four values as empty strings. A missing key in a
            // non-empty payload gives null, which the equals checks treat as no match.
            if (!data.isEmpty()) {
                type = data.get("type");
                isNotify = data.get("is_notify");
                title = data.get("title");
                message = data.get("message");
            }

            clearPendingKeys(type);

            // A notification is shown only when is_notify is exactly "1"; the pending keys are
            // cleared either way.
            if ("1".equals(isNotify)) {
                showNotification(title, message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(String title, String message) {

        ChatApplication.notifyListeners();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("message", message);
        PendingIntent pendingIntent;

        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the
        // newest message extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
        }
        else {
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = "my_channel_id_01";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from Android 8, and creating one that already exists does not duplicate
        // it. On those versions the channel's light and vibration settings apply, while the
        // builder's vibrate and sound values serve older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The app name is the title, the message is the body, and the payload's title field
        // becomes the expanded big text.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_launcher_s)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setVibrate(new long[]{0, 100, 300, 1000})
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setContentIntent(pendingIntent);

        // The id is fixed at 0, so each new notification replaces the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
        Bundle bundle = new Bundle();
        // GPS values are sent only when both coordinates are non-zero.
        if( 0. != UserSession.latitude && 0. != UserSession.longitude ) {
            bundle.putString("gps_latitude", String.valueOf(UserSession.latitude));
            bundle.putString("gps_longitude", String.valueOf(UserSession.longitude));
        }

        UserSession.pushNotificationId = token;
        bundle.putString("push_notification_id", token);
        this.apiClient.sendWithLoading(202, bundle, false, false);
    }

}
