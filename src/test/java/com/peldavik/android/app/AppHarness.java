package com.peldavik.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.peldavik.android.ui.activity.RoutingActivity;
import com.peldavik.stubserver.StubServer;

import org.junit.After;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import us.calnerio.android.infrastructure.modelimpl.DefaultEventPublisher;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.android.infrastructure.service.HeartBeatService;
import us.calnerio.android.infrastructure.restclient.PeldavikCredential;
import us.calnerio.model.Event;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Room;
import us.calnerio.model.User;
import us.calnerio.model.event.active.TopicLoadingRequested;
import us.calnerio.model.event.active.TopicLoadingSucceeded;
import us.calnerio.model.event.active.UserRoomLoadSucceeded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in server, started in-process on free
 * ports, with the app's server settings pointed at it.
 */
public abstract class AppHarness {

    protected StubServer server;
    protected PeldavikApplication app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer("localhost", 0).start();
        app = (PeldavikApplication) RuntimeEnvironment.getApplication();
        pointAppAt(server);
    }

    @After
    public void stopServer() throws Exception {
        if (app.getPeldavikListener() != null) {
            app.getPeldavikListener().stop();
        }
        server.stop();
        // Each test builds a new Application, as a new process would: forget the last one's Parse
        // and heartbeat, which are kept for the life of the process
        Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        Field heartBeat = HeartBeatService.class.getDeclaredField("heartBeatService");
        heartBeat.setAccessible(true);
        heartBeat.set(null, null);
    }

    protected void pointAppAt(StubServer server) {
        app.getSharedPreferences(PeldavikApplication.SETTINGS_PREFERENCES, 0).edit()
                .putString("configuration_url", server.baseUrl() + "/configuration")
                .putString("pusher_port", String.valueOf(server.wsPort()))
                .commit();
    }

    /** Signs in as LoginActivity does and initializes the app with the credential. */
    protected PeldavikInitializer.InitializationStatus signIn(String email, String password) throws Exception {
        app.createConfiguration();
        app.getConfiguration().fetchIfNeeded();
        PeldavikClient client = PeldavikClient.connect(app.getConfiguration(), email, password, app.getHttpClient());
        return app.getInitializer().initialize(
                new PeldavikCredential(app.getConfiguration().getConfiguration("base_url"), client.token), email);
    }

    /** The value of the object's own private field of that name. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    /** How many subscribers the app's publisher holds for this type of event. */
    @SuppressWarnings("unchecked")
    protected int subscribers(Class<? extends Event> type) throws Exception {
        Field field = DefaultEventPublisher.class.getDeclaredField("subscribersMap");
        field.setAccessible(true);
        Map<?, Map<?, ?>> byType = (Map<?, Map<?, ?>>) field.get(app.getEventPublisher());
        return byType.containsKey(type.getName()) ? byType.get(type.getName()).size() : 0;
    }

    /** Signs in, launches the app and waits for the rooms and for their real-time channels to be listened to. */
    protected User launchAs(String email, String password) throws Exception {
        signIn(email, password);
        app.getInitializer().onAppLaunch();
        final User user = app.getSignedInUser();
        final Set<String> channels = field(app.getPeldavikListener(), "subscribedChannelNames");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Room room : user.getRooms()) {
                    if (!channels.contains(room.getAttribute("channelCode"))) return false;
                }
                return !user.getRooms().isEmpty() && channels.contains(user.emailAddress());
            }
        });
        return user;
    }

    /**
     * Waits until the user's rooms are stored on the phone, then counts the room loads from there
     * on: a room opened then loads four times, from the phone, then the server's info, topics and
     * participants (three from a mention), and each load sets the chat room up again.
     */
    protected List<UserRoomLoadSucceeded> roomLoads() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Set<Integer> stored = app.getRoomRepository().loadAllRoomIds();
                for (Room room : app.getSignedInUser().getRooms()) {
                    if (!stored.contains(room.id)) return false;
                }
                return !app.getSignedInUser().getRooms().isEmpty();
            }
        });
        final List<UserRoomLoadSucceeded> loads = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<UserRoomLoadSucceeded>() {
            @Override
            public void handleEvent(UserRoomLoadSucceeded event) {
                loads.add(event);
            }
        });
        return loads;
    }

    /** The topic loads asked for and answered since {@link #topicLoads()}. */
    protected static class TopicLoads {
        private int requested, answered;

        /** Each load asked for has had both its answers, from the phone and from the server: each replaces the topic's comments. */
        public boolean done() {
            return requested > 0 && answered == 2 * requested;
        }
    }

    /** Counts the topic loads from now on. */
    protected TopicLoads topicLoads() {
        final TopicLoads loads = new TopicLoads();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<TopicLoadingRequested>() {
            @Override
            public void handleEvent(TopicLoadingRequested event) {
                loads.requested++;
            }
        });
        app.getEventPublisher().registerSubscriber(new EventSubscriber<TopicLoadingSucceeded>() {
            @Override
            public void handleEvent(TopicLoadingSucceeded event) {
                loads.answered++;
            }
        });
        return loads;
    }

    /** Keeps the main looper running until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the Peldavik dialog that the activity shows and gives it. */
    public static DialogFragment peldavikDialog(final FragmentActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("peldavik_dialog") != null;
            }
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("peldavik_dialog");
    }

    /** Runs what the main looper holds now: layout, fragment transactions, broadcasts. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the main looper running for the given time. */
    public static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the app as Android does, by its launcher activity, with the given intent's action, data and extras. */
    protected RoutingActivity startApp(Intent intent) {
        return Robolectric.buildActivity(RoutingActivity.class,
                intent.setClassName(app, RoutingActivity.class.getName())).setup().get();
    }

    /** Waits for the activity that {@code from} starts next, checks its class, and creates, starts and resumes it. */
    protected <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity back to RoutingActivity, which routes to the next screen. */
    protected <T extends Activity> T routeResult(RoutingActivity routing, Activity finished, Class<T> type) throws Exception {
        assertTrue(finished.isFinishing());
        Intent started = shadowOf(routing).peekNextStartedActivityForResult().intent;
        shadowOf(routing).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return next(routing, type);
    }

    /** Hands a finished activity's result to RoutingActivity where it routes to a restart: the old one finishes and is destroyed, and the intent of the new one comes back. */
    protected Intent routeRestart(RoutingActivity routing, Activity finished) {
        Intent started = shadowOf(routing).peekNextStartedActivityForResult().intent;
        shadowOf(routing).receiveResult(started, shadowOf(finished).getResultCode(), null);
        assertTrue(routing.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(routing);
        Intent restart = shadowOf(routing).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), restart.getComponent().getClassName());
        return restart;
    }
}
