/*
 * Holds the process-wide objects shared by every screen. onCreate runs once per process: it builds
 * the one OkHttpClient and initializes Parse, both from settings that SETTINGS_PREFERENCES can
 * override. PeldavikInitializer writes the package-private fields below after sign-in, so every
 * getter for them returns null until its build has run. getConfiguration stays null until
 * createConfiguration is called, which PeldavikInitializer and ForgotPasswordActivity do. The
 * current topic id and the last selected tab are plain UI state kept here so they outlive single
 * activities.
 */
package com.peldavik.android.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;

import com.peldavik.R;
import com.parse.Parse;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.Executors;

import us.calnerio.android.infrastructure.configuration.PeldavikConfiguration;
import us.calnerio.android.infrastructure.connectivity.ConnectivityStatePublisher;
import us.calnerio.android.infrastructure.eventlistener.PeldavikListener;
import us.calnerio.android.infrastructure.util.StoragePolicy;
import us.calnerio.android.infrastructure.util.UserAgentInsertionInterceptor;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.ManualSyncronizationAgent;
import us.calnerio.model.ParticipantAvatarLoadAgent;
import us.calnerio.model.TopicFileLoadAgent;
import us.calnerio.model.TopicFileUploadAgent;
import us.calnerio.model.User;
import us.calnerio.model.repository.CommentRepository;
import us.calnerio.model.repository.PendingCommentRepository;
import us.calnerio.model.repository.RoomRepository;

/**
 * The application: holds the objects that PeldavikInitializer builds once somebody has signed in,
 * and the HTTP client, configuration and settings that sign-in needs before that.
 */
public class PeldavikApplication extends Application {

    /** Overrides of the server settings (res/values/settings.xml), by the same names. */
    public static final String SETTINGS_PREFERENCES = "PeldavikSettings";

    /**
     * A field initializer, so the initializer exists before onCreate runs and holds this
     * not-yet-created application.
     */
    private final PeldavikInitializer initializer = new PeldavikInitializer(this);
    private OkHttpClient httpClient;
    private PeldavikConfiguration configuration;
    private int currentTopicId;
    private int selectedTab;

    // Built by PeldavikInitializer
    EventPublisher eventPublisher;
    /**
     * Doubles as the mark that build has run: PeldavikInitializer.initialize builds only while
     * this is null, and resetApplication sets it back to null.
     */
    User user;
    ConnectivityStatePublisher connectivityStatePublisher;
    StoragePolicy storagePolicy;
    TopicFileLoadAgent topicFileLoadAgent;
    TopicFileUploadAgent topicFileUploadAgent;
    ParticipantAvatarLoadAgent participantAvatarLoadAgent;
    ManualSyncronizationAgent manualSyncronizationAgent;
    CommentRepository commentRepository;
    RoomRepository roomRepository;
    PendingCommentRepository pendingCommentRepository;
    PeldavikListener peldavikListener;

    @Override
    public void onCreate() {
        super.onCreate();
        httpClient = new OkHttpClient();
        // Every request through this client passes the interceptor, which is given a string such
        // as "Peldavik Android 9" when the release is "9".
        httpClient.interceptors().add(new UserAgentInsertionInterceptor("Peldavik Android " + Build.VERSION.RELEASE));
        // Parse reads its settings only here, so an override saved in SETTINGS_PREFERENCES takes
        // effect at the next process start.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getSetting(R.string.parse_application_id))
                .server(getSetting(R.string.parse_server_url))
                .build());
    }

    /** A server setting: its override in SETTINGS_PREFERENCES, else the string resource itself. */
    String getSetting(int resId) {
        // The key is the resource's entry name, so R.string.parse_server_url is overridden under
        // "parse_server_url"; with no override the resource's own string is returned.
        return getSharedPreferences(SETTINGS_PREFERENCES, MODE_PRIVATE)
                .getString(getResources().getResourceEntryName(resId), getString(resId));
    }

    public void createConfiguration() {
        // Each call makes a new configuration with a new single-thread executor and replaces any
        // earlier one; ForgotPasswordActivity calls this on every submit.
        configuration = new PeldavikConfiguration(getSetting(R.string.configuration_url), httpClient,
                Executors.newSingleThreadExecutor(), getSharedPreferences("PeldavikConfiguration", MODE_PRIVATE));
    }

    public PeldavikConfiguration getConfiguration() {
        return configuration;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /** The application's own preferences ("notif_sound", "company_id"). */
    public SharedPreferences getSharedPreferences() {
        // A file of its own, apart from the "PeldavikSettings", "PeldavikConfiguration" and
        // "PeldavikCredential" files.
        return getSharedPreferences("PeldavikPreferences", MODE_PRIVATE);
    }

    public PeldavikInitializer getInitializer() {
        return initializer;
    }

    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }

    public User getSignedInUser() {
        return user;
    }

    public ConnectivityStatePublisher getConnectivityStatePublisher() {
        return connectivityStatePublisher;
    }

    public StoragePolicy getStoragePolicy() {
        return storagePolicy;
    }

    public TopicFileLoadAgent getTopicFileLoadAgent() {
        return topicFileLoadAgent;
    }

    public TopicFileUploadAgent getTopicFileUploadAgent() {
        return topicFileUploadAgent;
    }

    public ParticipantAvatarLoadAgent getParticipantAvatarLoadAgent() {
        return participantAvatarLoadAgent;
    }

    public ManualSyncronizationAgent getManualSyncronizationAgent() {
        return manualSyncronizationAgent;
    }

    public CommentRepository getCommentRepository() {
        return commentRepository;
    }

    public RoomRepository getRoomRepository() {
        return roomRepository;
    }

    public PendingCommentRepository getPendingCommentRepository() {
        return pendingCommentRepository;
    }

    public PeldavikListener getPeldavikListener() {
        return peldavikListener;
    }

    /** The topic shown in the chat room; 0 while none is. */
    public int getCurrentTopicId() {
        return currentTopicId;
    }

    public void setCurrentTopicId(int currentTopicId) {
        this.currentTopicId = currentTopicId;
    }

    /**
     * Returns whatever setSelectedTab last stored; 0 before any call.
     */
    public int getLatestSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public boolean isAndroidVersionBelow11() {
        // True only on platform API levels 1 to 10.
        return Build.VERSION.SDK_INT < 11;
    }
}
