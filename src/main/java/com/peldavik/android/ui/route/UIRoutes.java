/*
 * Builds the navigation table that decides which screen comes next when an activity returns a
 * result. Each key pairs the request code a screen was started with and the result code it
 * finished with; each value pairs an Intent for the next activity with the request code to start
 * it under. For example, a screen started with LOGIN that finishes with RESULT_CORRECT maps to
 * RoutingActivity under ROUTING_RESTART, while a cancelled login maps to RoutingActivity under
 * ROUTING_EXIT. Every call builds a new map with new Intents, and a combination not listed has no
 * entry, so a lookup for it returns null.
 */
package com.peldavik.android.ui.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pair;

import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.activity.ChatroomActivity;
import com.peldavik.android.ui.activity.ForgotPasswordActivity;
import com.peldavik.android.ui.activity.HomeActivity;
import com.peldavik.android.ui.activity.IntroActivity;
import com.peldavik.android.ui.activity.LoginActivity;
import com.peldavik.android.ui.activity.RegisterActivity;
import com.peldavik.android.ui.activity.RoomInfoActivity;
import com.peldavik.android.ui.activity.RoutingActivity;
import com.peldavik.android.ui.activity.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static helpers; nothing here keeps state between calls.
 */
public final class UIRoutes {

    /**
     * Pair compares both members with equals, so a lookup succeeds with a freshly built key
     * holding the same two codes; the context is used only to build explicit Intents.
     */
    public static final Map<Pair<Integer, Integer>, Pair<Intent, Integer>> generateMap(Context context) {
        final Map<Pair<Integer, Integer>, Pair<Intent, Integer>> routeMap = new HashMap<>();


        /* REGISTER REQUEST CODE */
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.REGISTER.value, UICodes.RegisterResultCode.RESULT_GO_TO_LOGIN.value),
                makeValuePair(new Intent(context, LoginActivity.class),
                        UICodes.RequestCode.LOGIN.value)
        );

        /*LOGIN REQUEST CODE*/
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.LOGIN.value, Activity.RESULT_CANCELED),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_EXIT.value)
        );

        // Login can branch to registration, and registration's RESULT_GO_TO_LOGIN leads back to
        // login, so the two screens can alternate any number of times.
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.LOGIN.value, UICodes.LoginResultCode.RESULT_GO_TO_REGISTER.value),
                makeValuePair(new Intent(context, RegisterActivity.class),
                        UICodes.RequestCode.REGISTER.value)
        );

        // A correct login restarts routing rather than opening the home screen directly.
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.LOGIN.value, UICodes.LoginResultCode.RESULT_CORRECT.value),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_RESTART.value)
        );

        // Forgot-password comes back to login through its own RESULT_GO_TO_LOGIN entry below.
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.LOGIN.value, UICodes.LoginResultCode.RESULT_GO_TO_FORGOT_PASSWORD.value),
                makeValuePair(new Intent(context, ForgotPasswordActivity.class),
                        UICodes.RequestCode.FORGOT_PASSWORD.value)
        );

        routeMap.put(
                makeKeyPair(UICodes.RequestCode.LOGIN.value, UICodes.LoginResultCode.RESULT_GO_TO_INTRO.value),
                makeValuePair(new Intent(context, IntroActivity.class),
                        UICodes.RequestCode.INTRO.value)
        );

        /*ForgotPasswordActivity*/
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.FORGOT_PASSWORD.value, UICodes.ForgotPasswordResultCode.RESULT_GO_TO_LOGIN.value),
                makeValuePair(new Intent(context, LoginActivity.class),
                        UICodes.RequestCode.LOGIN.value));

        /*ROOM_LIST REQUEST CODE*/
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.ROOM_LIST.value, Activity.RESULT_CANCELED),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_EXIT.value)
        );

        // Opening a room starts the chat screen under CHAT_ROOM, whose cancel and done results
        // both lead back to HomeActivity under ROOM_LIST.
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.ROOM_LIST.value, UICodes.RoomListResultCode.RESULT_GO_TO_ROOM.value),
                makeValuePair(new Intent(context, ChatroomActivity.class),
                        UICodes.RequestCode.CHAT_ROOM.value)
        );

        // Only sign-out is listed for SETTINGS, so any other result from settings finds no entry.
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.ROOM_LIST.value, UICodes.RoomListResultCode.RESULT_GO_TO_SETTING.value),
                makeValuePair(new Intent(context, SettingsActivity.class),
                        UICodes.RequestCode.SETTINGS.value)
        );

        /*CHAT_ROOM REQUEST CODE*/
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.CHAT_ROOM.value, Activity.RESULT_CANCELED),
                makeValuePair(new Intent(context, HomeActivity.class),
                        UICodes.RequestCode.ROOM_LIST.value)
        );

        // Finishing a chat room normally and cancelling it route the same way.
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.CHAT_ROOM.value, UICodes.ChatRoomResultCode.RESULT_DONE.value),
                makeValuePair(new Intent(context, HomeActivity.class),
                        UICodes.RequestCode.ROOM_LIST.value)
        );

        routeMap.put(
                makeKeyPair(UICodes.RequestCode.CHAT_ROOM.value, UICodes.ChatRoomResultCode.RESULT_GO_TO_ROOM_INFO.value),
                makeValuePair(new Intent(context, RoomInfoActivity.class),
                        UICodes.RequestCode.ROOM_INFO.value)
        );

        /* SETTINGS REQUEST CODE */
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.SETTINGS.value, UICodes.SettingsResultCode.RESULT_SIGN_OUT.value),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_RESTART.value)
        );

    /*PRIVACY_POLICY REQUEST CODE*/
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.PRIVACY_POLICY.value, Activity.RESULT_CANCELED),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_EXIT.value)
        );

        // Accepting the privacy policy restarts routing, while cancelling it exits the same way a
        // cancelled login does.
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.PRIVACY_POLICY.value, UICodes.PrivacyPolicyResultCode.RESULT_CORRECT.value),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_RESTART.value)
        );

    /*INTRO REQUEST CODE*/
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.INTRO.value, Activity.RESULT_CANCELED),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_EXIT.value)
        );

        // Completing and skipping the intro are treated alike: both restart routing.
        routeMap.put(
                makeKeyPair(UICodes.RequestCode.INTRO.value, UICodes.IntroResultCode.RESULT_DONE.value),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_RESTART.value)
        );

        routeMap.put(
                makeKeyPair(UICodes.RequestCode.INTRO.value, UICodes.IntroResultCode.RESULT_SKIP.value),
                makeValuePair(new Intent(context, RoutingActivity.class),
                        UICodes.RequestCode.ROUTING_RESTART.value)
        );

        // put overwrites, so a key whose two codes equal an earlier key's would replace that
        // earlier route.
        return routeMap;
    }

    /**
     * Boxed codes keep the key type matching the map's Integer pairs.
     */
    private static Pair<Integer, Integer> makeKeyPair(Integer requestCode, Integer resultCode) {
        return new Pair<>(requestCode, resultCode);
    }
    /**
     * The request code stored here is the one the next activity is started with, not the code of
     * the screen that just finished.
     */
    private static Pair<Intent, Integer> makeValuePair(Intent intent, Integer requestCode) {
        return new Pair<>(intent, requestCode);
    }

}
