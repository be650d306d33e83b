/*
 * Turns Parse push payloads for new comments into one combined inbox-style notification.
 * getNotification initializes the app, rebuilds a Comment from the payload, and drops pushes for
 * the topic currently open. It saves the comment and updates the room summary on a background
 * thread. For comments from other users, it appends an entry to a static list and rebuilds the
 * title, summary, lines, ticker and tap intent from the whole list. The count and list are static,
 * so they persist across receiver instances until onPushOpen clears them. onPushReceive posts
 * under id 1, so each push replaces the previous notification with the cumulative one.
 */
package us.calnerio.android.infrastructure.broadcastreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.app.PeldavikInitializer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import us.calnerio.android.infrastructure.R;
import us.calnerio.model.Comment;
import us.calnerio.model.RoomContent;
import us.calnerio.model.User;
import us.calnerio.model.repository.CommentRepository;
import us.calnerio.model.repository.RoomRepository;

/**
 * Class to broadcast receiver for Peldavik Push Notification
 */
public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {
    /**
     * Always moves in step with notifications.size(): both grow together below and are reset
     * together in onPushOpen. Being static, both live only as long as the process.
     */
    private static int pendingNotificationsCount = 0;
    private static final List<NotificationData> notifications = new ArrayList<>();

    @Override
    protected Notification getNotification(final Context context, Intent intent) {
        final PeldavikApplication app = (PeldavikApplication) context.getApplicationContext();
        final boolean notificationSoundIsEnabled = app.getSharedPreferences().getBoolean("notif_sound", true);

        PeldavikInitializer.InitializationStatus initializationStatus = app.getInitializer().initialize();
        // Returning null means onPushReceive posts nothing for this push.
        if (initializationStatus == PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET ||
                initializationStatus == PeldavikInitializer.InitializationStatus.INITIALIZATION_FAILED) {
            return null;
        }

        try {
            // The comment sits under com.parse.Data → extra. A missing key, a wrong type, or null
            // extras throws; the catch at the end turns that into null, so nothing is stored or
            // shown.
            JSONObject parseData = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            final JSONObject json = parseData.getJSONObject("extra");
            final int commentId = json.getInt("comment_id");
            final int topicId = json.getInt("topic_id");
            final String topicTitle = json.getString("topic_title");
            final int roomId = json.getInt("room_id");
            final String commentMessage = json.getString("comment");
            final String commenter = json.getString("username");
            final String senderEmail = json.getString("username_real");
            String date = json.getString("created_at");
            final String uniqueId = json.getString("unique_id");
            final String avatar = json.getJSONObject("user_avatar").getJSONObject("avatar").getString("url");
            // A value shaped like yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-dd HH:mm:ss followed by a
            // space. parse(String) ignores the trailing text. The time is then read in the
            // device's default time zone.
            if (date.contains("T") && date.contains("Z")) {
                date = date.replace('T', ' ').replace('Z', ' ');
            }
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            final Date postedDate = dateFormatter.parse(date);
            User user = app.getSignedInUser();
            // The comment counts as the user's own when the signed-in email equals username_real.
            final boolean isSentByCurrentUser = user.emailAddress().equals(senderEmail);
            final Comment comment = new Comment(commentId, commenter, senderEmail, commentMessage, postedDate, isSentByCurrentUser, uniqueId);
            comment.putAttribute("avatar", avatar);

            // A push for the topic on screen returns before the thread below starts, so that
            // comment is neither saved here nor notified.
            if(topicId == app.getCurrentTopicId()){
                return null;
            }

            // Storage runs on a separate thread so getNotification does not wait for it. The
            // notification is built without knowing whether the save finished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CommentRepository commentRepository = app.getCommentRepository();
                    commentRepository.saveComment(comment, topicId);
                    RoomRepository roomRepository = app.getRoomRepository();
                    RoomContent roomContent = roomRepository.load(roomId);
                    // A room not found locally gets no summary update; only the comment is saved.
                    if (roomContent != null) {
                        roomContent.attributes.put("avatar", avatar);
                        roomContent.attributes.put("sender", commenter);
                        roomContent.setLastTopicId(topicId);
                        roomContent.setLastCommentId(commentId);
                        roomContent.attributes.put("lastActiveTopic", topicTitle);
                        roomContent.attributes.put("lastCommentMessage", commentMessage);
                        // In the server's own form, which the room list reads.
                        roomContent.attributes.put("lastCommentMessageTime", dateFormatter.format(postedDate));
                        roomRepository.save(roomContent);
                    }
                }
            }).start();

            // Own comments are still saved by the thread above but never add to the count, list or
            // badge.
            if (comment.isSentByCurrentUser) return null;

            pendingNotificationsCount++;
            notifications.add(new NotificationData(roomId, topicId, topicTitle, commenter, commentMessage));

            // The number of distinct topics decides the title, line prefixes, summary wording and
            // whether the tap intent targets one topic.
            int topicCount = countTopic(notifications);

            String notificationTitle = determineNotificationTitle(notifications, topicCount);
            String summaryText = determineNotificationSummary(pendingNotificationsCount, topicCount);
            NotificationCompat.Style notificationStyle = determineNotificationStyle(notifications, notificationTitle, summaryText, topicCount);
            String tickerText = determineNotificationTickerText(notifications);
            PendingIntent pendingIntent = determineNotificationPendingIntent(notifications, topicCount, context, intent.getExtras());

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            if(notificationSoundIsEnabled){
                builder.setSound(alarmSound);
            }
            builder.setSmallIcon(R.drawable.notification_icon_small);
            builder.setContentTitle(notificationTitle);
            builder.setContentText(summaryText);
            // Content info, number and badge all show the cumulative pending count, not just this
            // push.
            builder.setContentInfo(String.valueOf(pendingNotificationsCount));
            builder.setContentIntent(pendingIntent);
            builder.setNumber(pendingNotificationsCount);
            builder.setAutoCancel(true);
            builder.setStyle(notificationStyle);
            builder.setTicker(tickerText);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(android.app.Notification.CATEGORY_MESSAGE);
            Notification notification = builder.build();

            ShortcutBadger.with(context)
                    .count(pendingNotificationsCount);
            return notification;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Id 1 means each push replaces the previous notification. Because the content is rebuilt
        // from the whole list, the replacement still shows every pending message.
        Notification notification = getNotification(context, intent);
        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Clearing happens only on open. The next push after a tap therefore starts a fresh list
        // and count at 1.
        pendingNotificationsCount = 0;
        notifications.clear();
        super.onPushOpen(context, intent);
    }

    /**
     * Counts distinct topic ids in list order; for example, topics [5, 5, 7] give 2. An empty list
     * gives 0.
     */
    static int countTopic(List<NotificationData> notifications) {
        List<Integer> topicIds = new ArrayList<>();
        for (NotificationData n : notifications) {
            if (!topicIds.contains(n.topicId)) {
                topicIds.add(n.topicId);
            }
        }
        return topicIds.size();
    }

    /**
     * Requires a non-empty list. A single topic uses that topic's title; several topics fall back
     * to the fixed app title.
     */
    static String determineNotificationTitle(List<NotificationData> notifications, int topicsCount) {
        String notificationTitle = notifications.get(0).topicTitle;
        if (topicsCount > 1) {
            notificationTitle = "Peldavik";
        }
        return notificationTitle;
    }

    /**
     * For example, (3, 2) gives "3 messages from 2 topics." and (1, 1) gives "1 messages.".
     */
    static String determineNotificationSummary(int notificationsCount, int topicsCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(notificationsCount);
        sb.append(" messages");
        if (topicsCount > 1) {
            sb.append(" from ");
            sb.append(topicsCount);
            sb.append(" topics");
        }
        sb.append(".");
        return sb.toString();
    }

    /**
     * One line per entry in arrival order, such as "ann : hi". When more than one topic is
     * present, lines become "[Topic] ann : hi".
     */
    static List<String> determineNotificationLines(List<NotificationData> notifications, int topicsCount) {
        List<String> lines = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (NotificationData n : notifications) {
            sb.setLength(0);
            if (topicsCount > 1) {
                sb.append("[" + n.topicTitle + "] ");
            }
            sb.append(n.userDisplayName + " : " + n.commentMessage);
            lines.add(sb.toString());
        }
        return lines;
    }

    /**
     * The expanded view repeats the collapsed title and summary, with every pending message as a
     * line.
     */
    static NotificationCompat.Style determineNotificationStyle(List<NotificationData> notifications,
                                                               String notificationTitle, String summaryText, int topicsCount) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(notificationTitle);
        for (String line : determineNotificationLines(notifications, topicsCount)) {
            inboxStyle.addLine(line);
        }
        inboxStyle.setSummaryText(summaryText);

        return inboxStyle;
    }

    /**
     * Always uses the newest entry and always includes the topic prefix, whatever the topic count.
     */
    static String determineNotificationTickerText(List<NotificationData> notifications) {
        NotificationData lastNotification = notifications.get(notifications.size() - 1);
        String prefix = "[" + lastNotification.topicTitle + "] ";
        String suffix = lastNotification.userDisplayName + " : " + lastNotification.commentMessage;
        return prefix + suffix;
    }

    static PendingIntent determineNotificationPendingIntent(List<NotificationData> notifications,
                                                            int topicCount, Context context, Bundle originalExtras) {
        // The Parse open action, restricted to this package, makes the tap come back through this
        // receiver's onPushOpen. There the list is cleared before Parse's default handling runs.
        Intent intent = new Intent("com.parse.push.intent.OPEN");
        intent.setPackage(context.getPackageName());
        // The extras are those of the latest push only, even when the notification covers several.
        intent.putExtras(originalExtras);
        intent.putExtra("fromNotification", true);
        // Only when every pending message shares one topic do the room and topic ids go along;
        // with several topics the opener gets neither.
        if (topicCount == 1) {
            intent.putExtra("roomId", notifications.get(0).roomId);
            intent.putExtra("topicId", notifications.get(0).topicId);
        }

        PendingIntent pi = PendingIntent.getBroadcast(context, 101, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pi;
    }

    /**
     * Holds the values needed to render one pending message's line, title and ticker, so the
     * combined notification can be rebuilt after later pushes.
     */
    private static class NotificationData {
        private final int roomId;
        private final int topicId;
        private final String topicTitle;
        private final String userDisplayName;
        private final String commentMessage;

        private NotificationData(int roomId, int topicId, String topicTitle, String userDisplayName, String commentMessage) {
            this.roomId = roomId;
            this.topicId = topicId;
            this.topicTitle = topicTitle;
            this.userDisplayName = userDisplayName;
            this.commentMessage = commentMessage;
        }
    }
}
