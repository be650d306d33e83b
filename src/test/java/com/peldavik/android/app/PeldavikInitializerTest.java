/*
 * Runs the app through AppHarness against the in-process server and checks sign-in, posting,
 * resending, pushes, the heartbeat, the real-time listener, services, repositories and contacts.
 * Each test signs in or launches as a test account, drives the signed-in User, the event publisher
 * or a component, and then polls with waitFor until events, repository counts or Robolectric
 * shadow states show the outcome. Tests that post first call openTopic, so that the room's and the
 * topic's loads are answered before a comment exists. stopListening and reconnect bracket a time
 * with no socket. Several tests point one key in the "PeldavikConfiguration" preferences at an
 * address that cannot be reached, and may restore it later.
 */
package com.peldavik.android.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;


import com.pusher.client.Pusher;
import com.pusher.client.connection.ConnectionState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.android.infrastructure.contact.PeldavikContact;
import us.calnerio.android.infrastructure.eventlistener.PeldavikListener;
import us.calnerio.android.infrastructure.modelimpl.SqliteRoomRepository;
import us.calnerio.android.infrastructure.restclient.CommentData;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.android.infrastructure.service.CommentSendingService;
import us.calnerio.model.Comment;
import us.calnerio.model.CommentCandidate;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.ParticipantsLoadFailed;
import us.calnerio.model.ParticipantsLoadSucceeded;
import us.calnerio.model.Room;
import us.calnerio.model.RoomCandidate;
import us.calnerio.model.RoomContent;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicFileLoadCallback;
import us.calnerio.model.User;
import us.calnerio.model.UserAgent;
import us.calnerio.model.UserRequestResponse;
import us.calnerio.model.event.active.CommentPostingFailed;
import us.calnerio.model.event.active.UserRoomLoadSucceeded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeldavikInitializerTest extends AppHarness {

    /**
     * Gives the first of the user's rooms with this exact name; when none matches it throws an
     * AssertionError that names the room count, so the test fails with a message instead of a null
     * room.
     */
    private Room room(User user, String name) {
        for (Room room : user.getRooms()) {
            if (room.getName().equals(name)) return room;
        }
        throw new AssertionError("no room " + name + " in " + user.getRooms().size());
    }

    /**
     * A waitFor condition that reads the topic's stored comments again on each poll and is true
     * only for a copy of the message with an id above zero, one carrying a server id rather than a
     * pending copy.
     */
    private Callable<Boolean> savedInTopic(final int topicId, final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Comment comment : app.getCommentRepository().loadAllCommentsForTopic(topicId)) {
                    if (comment.getMessage().equals(message) && comment.getId() > 0) return true;
                }
                return false;
            }
        };
    }

    /** Stops the real-time listener and waits until it is down: PusherListener reports no disconnection that it asked for itself, so its Pusher client tells. */
    private void stopListening() throws Exception {
        // The client is read from the listener's private field before stopping it, so the wait
        // polls the state of the very client that was connected.
        final Pusher pusher = field(app.getPeldavikListener(), "pusherClient");
        app.getPeldavikListener().stop();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pusher.getConnection().getState() == ConnectionState.DISCONNECTED;
            }
        });
    }

    /** Starts the stopped listener again and waits until the new socket has the room's channel confirmed, the old confirmation dropped. */
    private void reconnect(Room room) throws Exception {
        // This is the listener's own set, read by reflection, so confirmations from the new socket
        // show up in it; the channel is removed first so the wait cannot pass on the old socket's
        // confirmation.
        final Set<String> confirmed = field(app.getPeldavikListener(), "subscribedChannelNames");
        final String channel = room.getAttribute("channelCode");
        confirmed.remove(channel);
        app.getPeldavikListener().start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return confirmed.contains(channel);
            }
        });
    }

    /** Opens the room's last topic and waits until the room's four loads and the topic's loads are answered. */
    private void openTopic(User user, Room room) throws Exception {
        // The subscriber is registered before the room is selected so none of its loads is missed;
        // roomLoads also waits first until every room is stored on the phone.
        final List<UserRoomLoadSucceeded> roomLoads = roomLoads();
        user.selectRoom(room.id);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four, as AppHarness counts them: one from the phone, then the server's info,
                // topics and participants.
                return roomLoads.size() == 4;
            }
        });
        // Registered only after the room's loads are in, so it counts the topic's loads alone;
        // done needs two answers for each request, e.g. one request and two answers.
        final TopicLoads loads = topicLoads();
        user.selectTopic(room.getLastTopicId());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.done();
            }
        });
    }

    @Test
    public void signInInitializesOnceAndLaunchLoadsTheRooms() throws Exception {
        // The first initialize, given a credential, does the work; the second, with no arguments,
        // reports it as already done instead of running again.
        assertEquals(PeldavikInitializer.InitializationStatus.INITIALIZATION_SUCCEEDED, signIn("alice@example.com", "alice123"));
        assertEquals(PeldavikInitializer.InitializationStatus.INITIALIZATION_ALREADY_DONE, app.getInitializer().initialize());

        // launchAs signs in once more and waits until each room's channel and the user's own
        // channel are listened to.
        User user = launchAs("alice@example.com", "alice123");
        assertEquals("General", room(user, "General").getName());
        assertTrue(room(user, "General").hasAttribute("channelCode"));
    }

    @Test
    public void aPostedCommentIsAcknowledgedByItsEchoAndSaved() throws Exception {
        User user = launchAs("alice@example.com", "alice123");
        Room general = room(user, "General");
        // Into a loaded topic: while the topic's server answer is still due, it can carry the
        // comment before its echo comes, and the echo of a comment already there saves nothing.
        openTopic(user, general);
        // A fresh random unique id for each candidate, so two posts of the same text stay
        // distinct.
        user.postComment(new CommentCandidate(general.id, general.getLastTopicId(), "posted by the test", UUID.randomUUID().toString()), false);

        // Done only once the comment is stored with a server id; the pending store must then empty
        // as well.
        waitFor(savedInTopic(general.getLastTopicId(), "posted by the test"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getPendingCommentRepository().count() == 0;
            }
        });
    }

    @Test
    public void unpostedCommentsStayPendingAndAreResentInTheOrderWrittenWhenTheConnectionIsBack() throws Exception {
        User user = launchAs("alice@example.com", "alice123");
        Room general = room(user, "General");
        openTopic(user, general);
        Context context = app;
        // The real post address is kept so it can be put back before the resend.
        String postUrl = app.getConfiguration().getConfiguration("postcomment");
        // Every post now goes to an address nothing answers; the test relies on the configuration
        // reading this key from these preferences.
        context.getSharedPreferences("PeldavikConfiguration", 0).edit().putString("postcomment", "http://localhost:1/down").commit();
        // Registered before posting, so each failure is counted.
        final List<CommentPostingFailed> failures = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<CommentPostingFailed>() {
            @Override
            public void handleEvent(CommentPostingFailed event) {
                failures.add(event);
            }
        });
        // Two messages in a fixed order; the server's order is compared with this list at the end.
        final List<String> written = Arrays.asList("Stuck in the tunnel, starting without me", "Agenda: budget, hiring, launch date");
        for (final String message : written) {
            user.postComment(new CommentCandidate(general.id, general.getLastTopicId(), message, UUID.randomUUID().toString()), false);
            // The next message is posted only after this one has failed: for the second, at index
            // 1, the wait needs two failures, so the pending store holds them in written order.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return failures.size() == written.indexOf(message) + 1;
                }
            });
        }
        // Both failed posts are kept as pending.
        assertEquals(2, app.getPendingCommentRepository().count());
        // A failed post starts CommentSendingService; its intent is taken here to start the
        // service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CommentSendingService.class.getName(), started.getComponent().getClassName());

        // started while the socket still looks alive, the service waits for the next connection
        final ServiceController<CommentSendingService> service = Robolectric.buildService(CommentSendingService.class, started).create().startCommand(0, 1);
        // With the socket down, the service has a connection to wait for.
        stopListening();
        // Restored before reconnecting, so the resend reaches the server.
        context.getSharedPreferences("PeldavikConfiguration", 0).edit().putString("postcomment", postUrl).commit();
        // On a phone the new socket subscribes to the room's channel before a resent comment's echo
        // comes back through the server. Here both are local, so the sending thread is held until
        // the listener has the channel confirmed on the new socket.
        final CountDownLatch subscribed = new CountDownLatch(1);
        // The service's private handler for its sending thread; the runnable below blocks that
        // thread on the latch, so any work that thread runs next waits for it.
        Handler sendingThread = field(service.get(), "handler");
        sendingThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    subscribed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The latch is released in finally, so a failed reconnect wait never leaves the sending
        // thread blocked.
        try {
            reconnect(general);
        } finally {
            subscribed.countDown();
        }

        // The service stops itself once it has sent; the pending store must then be empty.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
        assertEquals(0, app.getPendingCommentRepository().count());
        List<String> onServer = new ArrayList<>();
        // A second account reads the topic back from the server; keeping only the two written
        // texts and comparing lists checks both that they arrived and that they arrived in order.
        PeldavikClient bob = PeldavikClient.connect(app.getConfiguration(), "bob@example.com", "bob12345", app.getHttpClient());
        for (CommentData comment : bob.getLastComments(0, general.getLastTopicId(), 0).result) {
            if (written.contains(comment.message)) onServer.add(comment.message);
        }
        assertEquals(written, onServer);
    }

    @Test
    public void aCommentForARoomThatCannotBeLoadedFailsAndStaysPending() throws Exception {
        User user = launchAs("alice@example.com", "alice123");
        final List<CommentPostingFailed> failures = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<CommentPostingFailed>() {
            @Override
            public void handleEvent(CommentPostingFailed event) {
                failures.add(event);
            }
        });
        // no such room on the server
        user.postComment(new CommentCandidate(999, 999, "anyone there?", UUID.randomUUID().toString()), false);
        // Room 999 and topic 999 do not exist on the server, so loading the room fails and the
        // post reports one failure.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failures.size() == 1;
            }
        });
        // The failed comment is kept for a later resend.
        assertEquals(1, app.getPendingCommentRepository().count());
    }

    @Test
    public void theHeartbeatFetchesDelayedCommentsAndNotifies() throws Exception {
        User user = launchAs("alice@example.com", "alice123");
        Room general = room(user, "General");
        // the topic is loaded first: a load answered while the comment is pending would store it
        // pending too, and the phone's latest comment would be that copy, with no server id
        openTopic(user, general);
        // A fixed unique id, distinct from the one used by the second account's post.
        user.postComment(new CommentCandidate(general.id, general.getLastTopicId(), "mine", "u-mine"), false);
        waitFor(savedInTopic(general.getLastTopicId(), "mine"));
        // With no socket, the second account's comment cannot arrive in real time; only the
        // heartbeat can fetch it.
        stopListening();
        PeldavikClient bob = PeldavikClient.connect(app.getConfiguration(), "bob@example.com", "bob12345", app.getHttpClient());
        bob.postComment("while you were away", general.getLastTopicId(), "u-bob");

        // Fires the next scheduled alarm's PendingIntent directly, as the system would when it is
        // due, which runs the heartbeat.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for notification id 1, the one the heartbeat shows for new comments.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getNotification(1) != null;
            }
        });
        // One comment arrived while listening was stopped, so the text counts one.
        assertEquals("1 messages.", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
    }

    @Test
    public void aPushedCommentIsStoredNotifiedAndOpensItsRoom() throws Exception {
        User user = launchAs("alice@example.com", "alice123");
        final Room general = room(user, "General");
        // Used for its first step only: waiting until the rooms are stored, so the push has a
        // stored room to update.
        roomLoads();
        // The push payload: comment id 900 gives the stored copy a server id, and the topic and
        // room match the General room, so savedInTopic can find it.
        JSONObject extra = new JSONObject().put("comment_id", 900).put("topic_id", general.getLastTopicId())
                .put("topic_title", "Welcome").put("room_id", general.id).put("comment", "pushed hello")
                .put("username", "bob").put("username_real", "bob@example.com").put("created_at", "2026-12-18 10:00:00")
                .put("unique_id", "u-push").put("user_avatar", new JSONObject().put("avatar", new JSONObject().put("url", "")));
        // The package is set so only this app's receivers get the broadcast; the payload sits
        // under "extra" inside the "com.parse.Data" extra.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("extra", extra).toString());
        app.sendBroadcast(push);

        waitFor(savedInTopic(general.getLastTopicId(), "pushed hello"));
        // the stored room gets the push's time in the server's form, which the room list reads
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2026-12-18 10:00:00".equals(app.getRoomRepository().load(general.id).attributes.get("lastCommentMessageTime"));
            }
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push shows its notification under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertNotNull(notification);

        // Opening it sends this broadcast back to the receiver, which starts the launcher, RoutingActivity,
        // with these extras: RoutingActivity opens the room's topic from them
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.parse.push.intent.OPEN", open.getAction());
        assertEquals(general.id, open.getIntExtra("roomId", 0));
        assertEquals(general.getLastTopicId(), open.getIntExtra("topicId", 0));
        // The launcher the receiver starts is RoutingActivity.
        assertEquals("com.peldavik.android.ui.activity.RoutingActivity",
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }

    @Test
    public void startsWhileConnectedReportEachConnectionOnce() throws Exception {
        User user = launchAs("alice@example.com", "alice123");
        // the listener is started again while it runs, as a supervisor does every period
        app.getPeldavikListener().start();
        app.getPeldavikListener().start();
        final List<String> connections = new ArrayList<>();
        // Registered after the extra starts, so only connections from here on are counted.
        app.getPeldavikListener().registerConnectionCallback(new PeldavikListener.ConnectionCallback() {
            @Override
            public void onConnected() {
                connections.add("connected");
            }

            @Override
            public void onDisconnected() {
            }
        });
        stopListening();
        // the channel is confirmed on the new socket after every callback of its connection has run
        reconnect(room(user, "General"));
        // Exactly one connection, even though the listener was started twice while already
        // running.
        assertEquals(Arrays.asList("connected"), connections);
    }

    @Test
    public void aDestroyedCommentSendingServiceEndsItsSendingThread() throws Exception {
        signIn("alice@example.com", "alice123");
        // Created but never given a command, so the sending thread starts idle.
        ServiceController<CommentSendingService> service = Robolectric.buildService(CommentSendingService.class).create();
        Handler handler = field(service.get(), "handler");
        // The thread behind the service's handler, kept so its end can be seen after destroy.
        final Thread sendingThread = handler.getLooper().getThread();
        service.destroy();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !sendingThread.isAlive();
            }
        });
    }

    @Test
    public void theRoomRepositoryClosesTheSharedHandleOnlyWhenEveryOpenIsClosed() throws Exception {
        signIn("alice@example.com", "alice123");
        SqliteRoomRepository rooms = (SqliteRoomRepository) app.getRoomRepository();
        // A write that opens and closes the shared handle on its own before the held open below.
        rooms.updateLatestActive(1, 1);
        // another user of the repository holds the shared handle open meanwhile
        rooms.open(SqliteRoomRepository.DbAccessType.READABLE);
        // The repository's private handle, kept to check whether it stays open.
        SQLiteDatabase held = field(rooms, "sqLiteDatabase");
        // contains opens and closes around its own use; the outer open keeps the handle alive.
        rooms.contains(1);
        assertTrue(held.isOpen());
        // This close matches the last open, so the handle now closes.
        rooms.close();
        assertFalse(held.isOpen());
    }

    @Test
    public void failedRoomAndPrivateChatCreationsAnswerOnTheMainThread() throws Exception {
        signIn("alice@example.com", "alice123");
        // The user's private agent, called directly to create a room and a private chat.
        UserAgent agent = field(app.getSignedInUser(), "agent");
        final List<Thread> failures = new ArrayList<>();
        UserRequestResponse<RoomContent> callback = new UserRequestResponse<RoomContent>() {
            @Override
            public void onSuccess(RoomContent room) {
            }

            @Override
            public void onFailure() {
                failures.add(Thread.currentThread());
            }
        };
        // alice is not in company 2: the server refuses both
        agent.createRoom(new RoomCandidate("Elsewhere", "2"), app.getEventPublisher(), callback);
        agent.createPrivateChat(new RoomCandidate("Elsewhere", "2"), "carol@example.org", app.getEventPublisher(), callback);
        // waitFor idles the main looper, so callbacks posted there run while it waits.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failures.size() == 2;
            }
        });
        // Both failures are answered on the main looper's thread, not on the thread that did the
        // request.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), failures);
    }

    @Test
    public void aContactLoadThatCannotReachTheServerFails() throws Exception {
        signIn("alice@example.com", "alice123");
        // Every request built from base_url now goes to an address nothing answers.
        app.getSharedPreferences("PeldavikConfiguration", 0).edit().putString("base_url", "http://localhost:1").commit();
        final List<Object> answers = new ArrayList<>();
        // Both outcomes are recorded, so a success would end the wait too and then fail the check
        // below.
        app.getEventPublisher().registerSubscriber(new EventSubscriber<ParticipantsLoadFailed>() {
            @Override
            public void handleEvent(ParticipantsLoadFailed event) {
                answers.add(event);
            }
        });
        app.getEventPublisher().registerSubscriber(new EventSubscriber<ParticipantsLoadSucceeded>() {
            @Override
            public void handleEvent(ParticipantsLoadSucceeded event) {
                answers.add(event);
            }
        });
        app.getSignedInUser().loadContactsInCompany(1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        assertTrue(answers.get(0) instanceof ParticipantsLoadFailed);
    }

    @Test
    public void aFailedDownloadLeavesNoFileThatLaterLoadsTakeForLoaded() throws Exception {
        signIn("alice@example.com", "alice123");
        // File 999 is not on the server, so the download fails.
        TopicFile missing = new TopicFile("gone.pdf", "bob", server.baseUrl() + "/files/999/gone.pdf", null);
        final List<String> answers = new ArrayList<>();
        app.getTopicFileLoadAgent().loadFile(1, missing, new TopicFileLoadCallback<File>() {
            @Override
            public void onSuccess(File file) {
                answers.add("loaded");
            }

            @Override
            public void onProgress(int value) {
            }

            @Override
            public void onFailure() {
                answers.add("failed");
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        assertEquals(Arrays.asList("failed"), answers);
        // After the failure nothing is left that a later load would take as already downloaded.
        assertFalse(app.getTopicFileLoadAgent().hasProcessed(1, missing));
    }

    @Test
    public void aPhoneContactWithAnEmailButNoNameIsListed() throws Exception {
        // The contacts provider is replaced: contact 7 has no display name, contact 8 has one, and
        // the email query picks the address by the contact id in selectionArgs; any other query
        // gives an empty cursor with only an id column.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                MatrixCursor cursor;
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                    cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                    cursor.addRow(new Object[] {7, null});
                    cursor.addRow(new Object[] {8, "Erin"});
                } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                    cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
                    cursor.addRow(new Object[] {selectionArgs[0].equals("7") ? "dave@example.com" : "erin@example.com"});
                } else {
                    cursor = new MatrixCursor(new String[] {ContactsContract.Data._ID});
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        final List<String> loaded = new ArrayList<>();
        new PeldavikContact(app).setOnPeldavikContactLoadedListener(new PeldavikContact.PeldavikContactListener() {
            @Override
            public void onPeldavikContactLoading() {
            }

            @Override
            public void onPeldavikContactLoaded(ArrayList<PeldavikContact.PeopleContact> listContact) {
                for (PeldavikContact.PeopleContact contact : listContact) {
                    loaded.add(contact.getEmail());
                }
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loaded.isEmpty();
            }
        });
        // listed under its email, after Erin
        assertEquals(Arrays.asList("erin@example.com", "dave@example.com"), loaded);
    }

    @Test
    public void aConnectivityChangeReachesThePublisher() throws Exception {
        signIn("alice@example.com", "alice123");
        final List<String> states = new ArrayList<>();
        app.getConnectivityStatePublisher().addListener(new ConnectivityStateListener() {
            @Override
            public void onNetworkConnected() {
                states.add("connected");
            }

            @Override
            public void onNetworkDisconnected() {
                states.add("disconnected");
            }
        });
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the shadow reports is marked disconnected before the change is broadcast.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // Sent to this app's package only; idle then runs the receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        idle();
        // Only the last state is checked, as a connected state may have been reported first.
        assertEquals("disconnected", states.get(states.size() - 1));
    }

    @Test
    public void signingOutLeavesInitializationNotMet() throws Exception {
        signIn("alice@example.com", "alice123");
        // Signs out, clearing what the sign-in set up.
        app.getInitializer().resetApplication();
        // With no credential left, initialize reports its requirements not met and there is no
        // signed-in user.
        assertEquals(PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET, app.getInitializer().initialize());
        assertTrue(app.getSignedInUser() == null);
    }
}
