/*
 * Handles the periodic heartbeat broadcast by checking for messages that arrived while the app was
 * not receiving them. It reads the notification-sound preference, initializes the app, then asks
 * the signed-in user to check for delayed messages starting from the newest stored comment id,
 * using the manual synchronization agent. The callback receives a JSON reply. When that reply has
 * a non-empty results.comments array, the callback posts a notification with the message count and
 * sets the launcher badge to it. Failures are silently ignored.
 */
package us.calnerio.android.infrastructure.broadcastreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.app.PeldavikInitializer;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calnerio.android.infrastructure.R;
import us.calnerio.model.ManualSyncronizationAgent;
import us.calnerio.model.User;
import us.calnerio.model.repository.CommentRepository;

/**
 * Class to broadcast receiver for Peldavik Heart Beat
 */
public class HeartBeatBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = HeartBeatBroadcastReceiver.class.getName();
    /**
     * Written on each broadcast before the asynchronous check starts and read later inside the
     * callback; the field, not a local, carries the preference across.
     */
    boolean notificationSoundIsEnabled;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final PeldavikApplication peldavikApplication = (PeldavikApplication) context.getApplicationContext();
        // Read before initialization so the callback sees the setting current at this broadcast;
        // it defaults to sound on when the preference is unset, as the settings screen shows.
        notificationSoundIsEnabled = peldavikApplication.getSharedPreferences().getBoolean("notif_sound", true);

        PeldavikInitializer.InitializationStatus initializationStatus = peldavikApplication.getInitializer().initialize();
        if (initializationStatus == PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET ||
                initializationStatus == PeldavikInitializer.InitializationStatus.INITIALIZATION_FAILED) {
            return;
        }

        User user = peldavikApplication.getSignedInUser();
        CommentRepository commentRepository = peldavikApplication.getCommentRepository();
        // The newest comment id already in local storage is what checkDelayedMessage receives, so
        // the reply reflects messages relative to what is stored.
        int latestCommentId = commentRepository.getLatestCommentId();
        user.checkDelayedMessage(latestCommentId, peldavikApplication.getManualSyncronizationAgent(), new ManualSyncronizationAgent.LoadCallback() {
            @Override
            public void onSuccess(String message) {
                // For a reply such as {"results":{"comments":[a,b,c]}}, this passes and the
                // notification reads "3 messages." with content info "3".
                if (isNeedRaiseNotification(message)) {
                    // An explicit component plus this app's own package means the tap opens the
                    // routing activity, and the extra lets it know the launch came from a
                    // notification.
                    Intent notificationIntent = new Intent().setClassName("com.peldavik","com.peldavik.android.ui.activity.RoutingActivity");
                    notificationIntent.setPackage(context.getPackageName());
                    notificationIntent.putExtra("fromNotification", true);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // With FLAG_CANCEL_CURRENT and request code 101, an earlier matching
                    // PendingIntent is cancelled and replaced rather than reused with stale
                    // extras.
                    PendingIntent pi = PendingIntent.getActivity(context, 101, notificationIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    if(notificationSoundIsEnabled){
                        builder.setSound(alarmSound);
                    }
                    builder.setSmallIcon(R.drawable.notification_icon_small);
                    builder.setContentTitle("Peldavik");
                    builder.setContentText(messageCounter(message) + " messages.");
                    builder.setContentInfo(messageCounter(message));
                    builder.setContentIntent(pi);
                    builder.setAutoCancel(true);
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setCategory(android.app.Notification.CATEGORY_MESSAGE);
                    Notification notification = builder.build();
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 1 is the same id PushBroadcastReceiver posts under, so a heartbeat
                    // notification and a push notification replace each other instead of stacking.
                    notificationManager.notify(1, notification);

                    // An empty count string, which messageCounter returns on a parse error,
                    // becomes 0 so Integer.parseInt is never handed "".
                    ShortcutBadger.with(context)
                            .count(messageCounter(message).equals("") ? 0 : Integer.parseInt(messageCounter(message)));
                }
            }

            // A failed check leaves any existing notification and badge untouched.
            @Override
            public void onFailure() {
            }
        });

    }

    /**
     * Returns the length of results.comments as text, for example "2" for two comments. It returns
     * "" when the reply is not valid JSON or lacks either key, because the JSONException is
     * caught.
     */
    protected String messageCounter(String returnJSON) {
        String messageCounter = "";
        JSONArray jsonArray;
        JSONObject jsonObject;
        JSONObject jsonObjectResult;
        try {
            jsonObject = new JSONObject(returnJSON);
            jsonObjectResult = jsonObject.getJSONObject("results");
            jsonArray = jsonObjectResult.getJSONArray("comments");
            messageCounter = String.valueOf(jsonArray.length());

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return messageCounter;
    }

    /**
     * True only when results.comments exists and holds at least one entry. Malformed JSON or
     * missing keys yield false. Together with the three messageCounter calls, onSuccess parses the
     * same reply four times.
     */
    protected boolean isNeedRaiseNotification(String returnJSON) {
        boolean isNeedRaiseNotification = false;
        JSONArray jsonArray;
        JSONObject jsonObject;
        JSONObject jsonObjectResult;
        try {
            jsonObject = new JSONObject(returnJSON);
            jsonObjectResult = jsonObject.getJSONObject("results");
            jsonArray = jsonObjectResult.getJSONArray("comments");
            if (jsonArray.length() > 0) {
                isNeedRaiseNotification = true;
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return isNeedRaiseNotification;
    }

}
