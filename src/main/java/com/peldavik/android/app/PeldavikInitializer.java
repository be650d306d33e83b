/*
 * Turns a stored sign-in into the app's working object graph. initialize reads the e-mail and
 * token from the "PeldavikCredential" preferences, fills the application's package-private fields
 * once through build, then creates the seven syncs that join repositories, services and the
 * listener to the event publisher, and sets them up. onAppQuit tears the syncs down and stops the
 * listener but keeps the built objects, so the next initialize only sets the syncs up again;
 * resetApplication also drops the credentials and the user, so the next initialize has to build
 * from scratch. initialize, onAppQuit and resetApplication synchronize on this object, so syncs
 * are never set up or torn down by two threads at once.
 */
package com.peldavik.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.peldavik.R;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStatePublisher;
import us.calnerio.android.infrastructure.eventlistener.PusherListener;
import us.calnerio.android.infrastructure.modelimpl.DefaultManualSyncronizationAgent;
import us.calnerio.android.infrastructure.modelimpl.DefaultParticipantAvatarLoadAgent;
import us.calnerio.android.infrastructure.modelimpl.DefaultTopicFileLoadAgent;
import us.calnerio.android.infrastructure.modelimpl.DefaultTopicFileUploadAgent;
import us.calnerio.android.infrastructure.modelimpl.ExecutorEventPublisher;
import us.calnerio.android.infrastructure.modelimpl.RepositoryBackedPeldavikUserAgent;
import us.calnerio.android.infrastructure.modelimpl.SqliteCommentRepository;
import us.calnerio.android.infrastructure.modelimpl.SqlitePendingCommentRepository;
import us.calnerio.android.infrastructure.modelimpl.SqliteRoomRepository;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.android.infrastructure.restclient.PeldavikCredential;
import us.calnerio.android.infrastructure.service.HeartBeatService;
import us.calnerio.android.infrastructure.sync.CommentRepositorySync;
import us.calnerio.android.infrastructure.sync.CommentSendingServiceSync;
import us.calnerio.android.infrastructure.sync.ParseNotificationSync;
import us.calnerio.android.infrastructure.sync.PeldavikListenerSync;
import us.calnerio.android.infrastructure.sync.PendingCommentRepositorySync;
import us.calnerio.android.infrastructure.sync.RoomRepositorySync;
import us.calnerio.android.infrastructure.sync.TopicFilesStorageSync;
import us.calnerio.android.infrastructure.util.HandlerExecutor;
import us.calnerio.android.infrastructure.util.StoragePolicy;
import us.calnerio.model.User;

/**
 * Builds and joins the model's and the infrastructure's objects once somebody has signed in, keeps
 * the sign-in for later starts, and sets the syncs up and down with the app's life.
 */
public class PeldavikInitializer {

    private static final String TAG = PeldavikInitializer.class.getSimpleName();
    private static final String KEY_EMAIL = "email";
    private static final String KEY_TOKEN = "token";

    /**
     * FAILED means a RuntimeException came out of build or setUpSyncs; it is logged under TAG.
     */
    public enum InitializationStatus {
        INITIALIZATION_REQUIREMENTS_NOT_MET,
        INITIALIZATION_SUCCEEDED,
        INITIALIZATION_ALREADY_DONE,
        INITIALIZATION_FAILED
    }

    private final PeldavikApplication app;
    /**
     * True from the end of setUpSyncs until onAppQuit; keeps the syncs from being set up twice or
     * torn down when they were never set up.
     */
    private boolean syncsSetUp;
    private CommentRepositorySync commentRepositorySync;
    private PendingCommentRepositorySync pendingCommentRepositorySync;
    private RoomRepositorySync roomRepositorySync;
    private TopicFilesStorageSync topicFilesStorageSync;
    private CommentSendingServiceSync commentSendingServiceSync;
    private ParseNotificationSync parseNotificationSync;
    private PeldavikListenerSync peldavikListenerSync;

    PeldavikInitializer(PeldavikApplication app) {
        this.app = app;
    }

    private SharedPreferences credentialPreferences() {
        return app.getSharedPreferences("PeldavikCredential", Context.MODE_PRIVATE);
    }

    /**
     * NOT_MET while nobody has signed in; SUCCEEDED when this call built the app's objects or set
     * its syncs up again after onAppQuit; ALREADY_DONE when both were in place.
     */
    public synchronized InitializationStatus initialize() {
        String email = credentialPreferences().getString(KEY_EMAIL, null);
        String token = credentialPreferences().getString(KEY_TOKEN, null);
        // Both values must be stored; an e-mail without a token counts as nobody signed in.
        if (email == null || token == null) {
            return InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET;
        }
        if (syncsSetUp) {
            return InitializationStatus.INITIALIZATION_ALREADY_DONE;
        }
        try {
            // build assigns app.user last, so a build that throws leaves it null and the next call
            // builds everything again.
            if (app.user == null) {
                build(email, token);
            }
            setUpSyncs(email, token);
            return InitializationStatus.INITIALIZATION_SUCCEEDED;
        } catch (RuntimeException e) {
            Log.e(TAG, "initialize failed", e);
            return InitializationStatus.INITIALIZATION_FAILED;
        }
    }

    /**
     * Called after sign-in or registration, on a background thread: keeps the token and e-mail for
     * later starts, then initializes with them.
     */
    public InitializationStatus initialize(PeldavikCredential credential, String email) {
        // commit writes synchronously, which is why this runs off the main thread. If the syncs
        // are already set up, the new pair is stored but the objects built from the earlier one
        // stay, and ALREADY_DONE is returned.
        credentialPreferences().edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_TOKEN, credential.token)
                .commit();
        return initialize();
    }

    private void build(String email, String token) {
        // Callbacks of the agent, the listener and the publisher all run on the main looper, one at a time
        HandlerExecutor mainExecutor = new HandlerExecutor(new Handler(Looper.getMainLooper()));
        // A configuration created earlier, for example by the sign-in screen, is kept rather than
        // replaced.
        if (app.getConfiguration() == null) {
            app.createConfiguration();
        }
        // This client and the upload and synchronization agents below carry the token; the load
        // agents are not given it.
        PeldavikClient client = new PeldavikClient(app.getConfiguration(), token, app.getHttpClient());

        // Created first because the room repository, the user and the listener all take it.
        app.eventPublisher = new ExecutorEventPublisher(mainExecutor);
        app.connectivityStatePublisher = new ConnectivityStatePublisher();
        app.storagePolicy = new StoragePolicy(app);
        app.roomRepository = new SqliteRoomRepository(app, app.eventPublisher);
        app.commentRepository = new SqliteCommentRepository(app, email);
        app.pendingCommentRepository = new SqlitePendingCommentRepository(app);
        app.topicFileLoadAgent = new DefaultTopicFileLoadAgent(app.storagePolicy, mainExecutor, app.getHttpClient());
        app.topicFileUploadAgent = new DefaultTopicFileUploadAgent(app.getConfiguration(), token, app.getHttpClient(), mainExecutor);
        app.participantAvatarLoadAgent = new DefaultParticipantAvatarLoadAgent(app.storagePolicy, app.getHttpClient(), mainExecutor);
        app.manualSyncronizationAgent = new DefaultManualSyncronizationAgent(app.getConfiguration(), token, app.getHttpClient(), mainExecutor);

        // 1 when no company id has been stored; the same id goes to the user agent and to
        // setActiveCompanyId.
        int companyId = app.getSharedPreferences().getInt("company_id", 1);
        User user = new User(email, new RepositoryBackedPeldavikUserAgent(client, email, mainExecutor,
                app.roomRepository, app.commentRepository, companyId), app.eventPublisher);
        user.setActiveCompanyId(companyId);

        PusherOptions options = new PusherOptions()
                .setHost(app.getSetting(R.string.pusher_host))
                .setWsPort(Integer.parseInt(app.getSetting(R.string.pusher_port)))
                .setEncrypted(false);
        app.peldavikListener = new PusherListener(new Pusher(app.getSetting(R.string.pusher_key), options),
                user, app.eventPublisher, mainExecutor);
        // Set last: from here on initialize treats the graph as built.
        app.user = user;
    }

    private void setUpSyncs(String email, String token) {
        // Every sync reads fields that build filled, so build must have completed first; each call
        // makes fresh sync objects, replacing any torn down ones.
        commentRepositorySync = new CommentRepositorySync(app.commentRepository, app.eventPublisher);
        pendingCommentRepositorySync = new PendingCommentRepositorySync(app.pendingCommentRepository, app.eventPublisher);
        roomRepositorySync = new RoomRepositorySync(app.roomRepository, app.user, app.eventPublisher);
        topicFilesStorageSync = new TopicFilesStorageSync(app.storagePolicy, app.eventPublisher);
        commentSendingServiceSync = new CommentSendingServiceSync(app, app.eventPublisher);
        parseNotificationSync = new ParseNotificationSync(app.user, app.eventPublisher);
        peldavikListenerSync = new PeldavikListenerSync(app.peldavikListener, app.user,
                email, token, app.eventPublisher, app.connectivityStatePublisher);
        commentRepositorySync.setUp();
        pendingCommentRepositorySync.setUp();
        roomRepositorySync.setUp();
        topicFilesStorageSync.setUp();
        commentSendingServiceSync.setUp();
        parseNotificationSync.setUp();
        peldavikListenerSync.setUp();
        // Set only after all seven setUp calls have returned.
        syncsSetUp = true;
    }

    /** Loads the user's rooms (the first screen opens when they have loaded) and schedules the heartbeat. */
    public void onAppLaunch() {
        // Needs a successful initialize first, since before build these fields are null; it is not
        // synchronized.
        app.peldavikListener.start();
        app.user.loadRooms();
        HeartBeatService.getInstance(app).resetPullService();
    }

    /** Tears the syncs and the listener down; the next initialize() sets them up again. */
    public synchronized void onAppQuit() {
        // Quitting twice, or before any initialize, does nothing.
        if (!syncsSetUp) {
            return;
        }
        commentRepositorySync.tearDown();
        pendingCommentRepositorySync.tearDown();
        roomRepositorySync.tearDown();
        topicFilesStorageSync.tearDown();
        commentSendingServiceSync.tearDown();
        parseNotificationSync.tearDown();
        peldavikListenerSync.tearDown();
        syncsSetUp = false;
        // Stopped after the syncs are torn down; initialize does not start it again, only
        // onAppLaunch does.
        app.peldavikListener.stop();
    }

    /** Signs out: quits, forgets the sign-in and the objects built for it. */
    public synchronized void resetApplication() {
        onAppQuit();
        // Both keys go, so initialize returns NOT_MET until initialize(credential, email) stores a
        // new pair.
        credentialPreferences().edit().clear().commit();
        // Only the user is cleared; the other fields keep their old objects until the next build
        // replaces them.
        app.user = null;
    }
}
