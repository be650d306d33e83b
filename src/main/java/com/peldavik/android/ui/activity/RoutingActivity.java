/*
 * Acts as the app's launcher and router: it initializes the application, then starts each screen
 * for a result and picks the next screen from the finished one's request and result codes. A map
 * from (requestCode, resultCode) pairs to (intent, requestCode) pairs holds the routes, and a
 * stack records launched screens so that a cancel with no route returns to the previous one. If
 * initialization needs login, the login screen starts first. Otherwise the first screen starts
 * once user rooms finish loading, chosen from the launching intent's extras, data URI or share
 * action. Routing ends by finishing this activity or by restarting its task.
 */
package com.peldavik.android.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v4.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.app.PeldavikInitializer;
import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.route.UIRoutes;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import us.calnerio.model.EventSubscriber;
import us.calnerio.model.event.active.UserRoomsLoadSucceeded;

public class RoutingActivity extends Activity
{
    private static final  String  TAG                      = RoutingActivity.class.getSimpleName();
    /**
     * Set only in the restart branch of onActivityResult and read in onDestroy, where it skips
     * onAppQuit because that branch has already called it.
     */
    private static          boolean isRestarting             = false;
    private                 Intent nextIntent;
    private                 int    nextRequestCode;
    
    /**
     * Keys are the request and result codes of a finished screen; values are the intent and
     * request code of the screen to start next.
     */
    private Map<Pair<Integer, Integer>, Pair<Intent, Integer>> routeMap;
    /**
     * Launched routes, with the current screen on top; the bottom entry pushed in onCreate is this
     * activity under ROUTING_EXIT, so unwinding back to it ends routing.
     */
    private                 Stack<Pair<Intent, Integer>>       activityStack = new Stack<>();

    /**
     * Makes launchApplication start the first screen only once, even if the rooms-loaded event
     * arrives more than once.
     */
    private AtomicBoolean hasLaunchedActivity = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        PeldavikApplication application = (PeldavikApplication) getApplication();
        Intent routeIntent = new Intent(application, RoutingActivity.class);
        UICodes.RequestCode routestatus = UICodes.RequestCode.ROUTING_EXIT;
        activityStack.push(new Pair<>(routeIntent, routestatus.value));

        routeMap = UIRoutes.generateMap(application);

        PeldavikInitializer appInitializer = application.getInitializer();
        PeldavikInitializer.InitializationStatus initStatus = appInitializer.initialize();

        switch (initStatus) {

            case INITIALIZATION_REQUIREMENTS_NOT_MET:
                routeIntent = new Intent(application, LoginActivity.class);
                routestatus = UICodes.RequestCode.LOGIN;
                // The screen that follows login is chosen later, in onActivityResult.
                startActivityForResult(routeIntent, routestatus.value);
                activityStack.push(new Pair<>(routeIntent, routestatus.value));

                break;

            case INITIALIZATION_SUCCEEDED:
            case INITIALIZATION_ALREADY_DONE:
                // The first screen opens only when the rooms-loaded event arrives and calls
                // launchApplication.
                application.getEventPublisher().registerSubscriber(roomsLoadedSubscriber);
                application.getInitializer().onAppLaunch();

                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancelAll();
                break;

            case INITIALIZATION_FAILED:
                // Crashes the app, and the crash is reported through the Crashlytics instance set
                // up above.
                throw new RuntimeException("Cannot initialize basic subsystem. Please contact Peldavik developer");

            default:
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cleanup
        super.onDestroy();
        // Released here, not on stop, so rooms that load while this screen is stopped still open
        // the first screen.
        ((PeldavikApplication) getApplication()).getEventPublisher().unregisterSubsriber(roomsLoadedSubscriber);

        if (! isRestarting) {

            PeldavikApplication application = (PeldavikApplication) getApplication();
            application.getInitializer().onAppQuit();
        }
        else {

            // Cleared so that later instances go back to calling onAppQuit on destroy.
            isRestarting = false;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Check if current activity should be popped off the stack
        if (resultCode == RESULT_CANCELED && ! activityStack.isEmpty()) {
            activityStack.pop();
        }

        // The lookup needs both codes to match, since Pair equality compares both members.
        Pair<Intent, Integer> route = routeMap.get(new Pair<>(requestCode, resultCode));

        // Fall back to the previous activity on the stack when cancelled without a route
        if (route == null && resultCode == RESULT_CANCELED) {
            // Falling back to the new top means a cancel with no route returns to the screen that
            // launched the cancelled one.
            route = activityStack.peek();
        }

        if (route == null) {
            finish();
            return;
        }

        try {
            // A copy, so the extras merged below stay out of the route map's shared intent.
            nextIntent = new Intent(route.first);
            nextRequestCode = route.second;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Stops a screen already on top from being pushed twice. Example: cancelling login with no
        // route pops login, peeks the routing entry (ROUTING_EXIT), pops it here because the codes
        // match, and the exit branch below finishes.
        if (!activityStack.isEmpty() && nextRequestCode == activityStack.peek().second) {
            activityStack.pop();
        }

        // Result data from the finished screen is passed on to the next screen as extras.
        if (data != null) nextIntent.putExtras(data);

        // Exit and restart codes are never launched as screens; they end this activity instead.
        if (nextRequestCode == UICodes.RequestCode.ROUTING_EXIT.value || nextRequestCode == UICodes.RequestCode.ROUTING_RESTART.value)
        {
            finish();

            if (nextRequestCode == UICodes.RequestCode.ROUTING_RESTART.value)
            {
                PeldavikApplication application = (PeldavikApplication)getApplication();
                application.getInitializer().onAppQuit();
                isRestarting = true;

                // Builds an intent for this component that clears the current task, so a fresh
                // RoutingActivity runs onCreate and initialization again.
                Intent intent = IntentCompat.makeRestartActivityTask(getComponentName());
                startActivity(intent);
            }
        }
        else
        {
            startActivityForResult(nextIntent, nextRequestCode);
            activityStack.push(new Pair<>(nextIntent, nextRequestCode));
        }
    }

    private EventSubscriber<UserRoomsLoadSucceeded> roomsLoadedSubscriber = new EventSubscriber<UserRoomsLoadSucceeded>()
    {
        @Override
        public void handleEvent(UserRoomsLoadSucceeded event)
        {
            launchApplication();
        }
    };

    private void launchApplication()
    {
        if (hasLaunchedActivity.compareAndSet(false, true))
        {
            Intent launchIntent = new Intent();

            int rcode;

            Intent intent = this.getIntent();

            // Both extras are needed to open a chat room directly; a missing int value falls back
            // to 0.
            if (intent.hasExtra("roomId") && intent.hasExtra("topicId"))
            {
                launchIntent.setComponent(new ComponentName(getApplication(), ChatroomActivity.class));
                launchIntent.putExtra("roomId", intent.getIntExtra("roomId", 0));
                launchIntent.putExtra("topicId", intent.getIntExtra("topicId", 0));
                launchIntent.putExtra("isFromMention", intent.getBooleanExtra("isFromMention", false));
                rcode = UICodes.RequestCode.CHAT_ROOM.value;
            }
            else
            {
                launchIntent.setComponent(new ComponentName(getApplication(), HomeActivity.class));
                rcode = UICodes.RequestCode.ROOM_LIST.value;


                // if intent from dynamic url
                String action = intent.getAction();
                String type = intent.getType();
                Uri uriSchema = intent.getData();


                // A data URI puts the home screen into join mode through a static flag on
                // RoomListActivity.
                if (uriSchema != null)
                {
                    String scheme = uriSchema.getScheme();
                    String host = uriSchema.getHost();
                    List<String> params = uriSchema.getPathSegments();

                    String roomCode = "";

                    // Uses the second path segment when there is more than one, else the first:
                    // /join/abc gives abc, and /abc also gives abc. An empty path throws here and
                    // leaves roomCode empty.
                    try {
                        if (params.size() > 1) {
                            roomCode = params.get(1);
                        } else {
                            roomCode = params.get(0);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    RoomListActivity.joinMode = true;
                    launchIntent.putExtra("room_code", roomCode);
                }


                // Any send action that has a MIME type turns on share mode, even when no text or
                // image is found to pass on.
                if (Intent.ACTION_SEND.equals(action) && type != null)
                {
                    RoomListActivity.shareMode = true;

                    if ("text/plain".equals(type))
                    {
                        // Handle text being sent
                        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                        if (sharedText != null)
                        {
                            launchIntent.putExtra("text_to_share", sharedText);
                        }
                    }

                    else if (type.startsWith("image/"))
                    {
                        // Handle single image being sent
                        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                        if (imageUri != null)
                        {
                            String filePathToUpload = FileUtils.getPath(this, imageUri);

                            // Passes the resolved path on only when it lies outside the app's data
                            // directory; a null path is still put as a null extra.
                            if (filePathToUpload == null || ! isInAppDataDir(filePathToUpload))
                            {
                                launchIntent.putExtra("image_to_share", filePathToUpload);
                            }
                        }
                    }
                }
            }

            startActivityForResult(launchIntent, rcode);
            // Pushed after starting, so the top of the stack is the screen whose result arrives
            // next.
            activityStack.push(new Pair<>(launchIntent, rcode));
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator suffix stops a sibling such as /x/app2 from matching /x/app. A path that can't
     * be made canonical counts as inside, so it is not passed on.
     */
    private boolean isInAppDataDir(String path)
    {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
}
