/*
 * Robolectric tests that drive the settings, account and share flows through the app's real
 * activities. They check each outcome on the screen, in the shadowed notification manager, or on
 * the server through a fresh client connection. The helpers chain: home() signs in and follows
 * RoutingActivity to HomeActivity, settings() goes on from its menu to the settings fragment, and
 * account() taps Account there. home() stores the routing activity in a field that settings() and
 * the sign-out test reuse, so it must run first. The share tests tap a room on the home screen
 * with synthetic touches, then pick a topic from the dialog fragment tagged "choose_topic".
 */
package com.peldavik.android.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.MediaStore;
import android.text.InputType;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.AppHarness;
import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.dialog.PeldavikDialogFactory;
import com.peldavik.android.ui.fragment.SettingFragment;
import com.peldavik.android.ui.viewadapter.RoomsAdapter;
import com.soundcloud.android.crop.Crop;
import com.squareup.okhttp.Request;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import us.calnerio.android.infrastructure.restclient.CommentData;
import us.calnerio.android.infrastructure.restclient.InvalidCredentialException;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.model.Room;
import us.calnerio.model.TopicFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends AppHarness for the app instance, sign-in, app start, routing and waiting helpers used
 * below; every test signs in first.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSharingTest extends AppHarness {

    /**
     * Gives each test fresh files for the picked avatar and the shared image, so no test sees
     * another's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by home(); settings() and the sign-out test route through it, so it is meaningful
     * only after home() has run in the same test.
     */
    private RoutingActivity routing;

    /** Signs in as alice and starts the app with the given intent, up to the home screen. */
    private HomeActivity home(Intent start) throws Exception {
        signIn("alice@example.com", "alice123");
        // Kept in the field so that later results from screens opened off home can be routed back
        // through this same RoutingActivity.
        routing = startApp(start);
        return next(routing, HomeActivity.class);
    }

    /** From the home screen's menu to the settings screen, as RoutingActivity routes it. */
    private SettingFragment settings() throws Exception {
        HomeActivity home = home(new Intent(Intent.ACTION_MAIN));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        // The settings screen is reached only through the routing activity that started home,
        // which is why the field set in home() is needed here.
        final SettingsActivity settings = routeResult(routing, home, SettingsActivity.class);
        // The fragment may not be attached yet when the activity is handed back, so this polls for
        // it; casting straight away could give null.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getFragmentManager().findFragmentById(R.id.content_settings) != null;
            }
        });
        return (SettingFragment) settings.getFragmentManager().findFragmentById(R.id.content_settings);
    }

    /** Taps the row of the settings list that shows the given title. */
    private void tap(SettingFragment settings, String title) {
        // Walks the preference rows by adapter position and clicks the first whose title matches
        // exactly; if no row matches, the test fails instead of silently doing nothing.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns a null title into the text "null" rather than throwing, so rows
            // without a title are simply skipped.
            if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no setting " + title);
    }

    /**
     * Opens the account screen from settings and returns it only once the email field shows the
     * signed-in address, so the profile has loaded before a test edits it.
     */
    private SettingAccountActivity account() throws Exception {
        SettingFragment settings = settings();
        tap(settings, "Account");
        final SettingAccountActivity account = next(settings.getActivity(), SettingAccountActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(account, R.id.textViewEditEmail).equals("alice@example.com");
            }
        });
        return account;
    }

    /** Taps the profile's view of this id and gives the view of the dialog that it opens. */
    private static View dialog(SettingAccountActivity account, int id) throws Exception {
        // After the click, gives the view of the dialog that peldavikDialog finds on the account
        // screen, so callers can fill its fields and press its buttons.
        account.findViewById(id).performClick();
        return peldavikDialog(account).getView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so a toast whose text was shown earlier in the same test
     * would satisfy the wait at once; each test below waits for distinct texts in turn.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Opens a separate connection with the given password. A rejected password surfaces as
     * InvalidCredentialException, so calling this with no catch asserts that the password signs
     * in.
     */
    private PeldavikClient client(String password) throws Exception {
        return PeldavikClient.connect(app.getConfiguration(), "alice@example.com", password, app.getHttpClient());
    }

    /**
     * Looks up the room named "General" among the signed-in user's rooms; a missing room is an
     * AssertionError, so the test fails at that point.
     */
    private Room general() {
        for (Room room : app.getSignedInUser().getRooms()) {
            if (room.getName().equals("General")) return room;
        }
        throw new AssertionError("no room General");
    }

    /**
     * Builds the push payload the receiver reads: comment, topic, room, sender and a unique id,
     * all derived from commentId. For example, push(900) sends comment_id 900, unique_id "u-900"
     * and message "pushed 900", so every call is a distinct comment.
     */
    private Notification push(int commentId) throws Exception {
        Room general = general();
        JSONObject extra = new JSONObject().put("comment_id", commentId).put("topic_id", general.getLastTopicId())
                .put("topic_title", "Welcome").put("room_id", general.id).put("comment", "pushed " + commentId)
                .put("username", "bob").put("username_real", "bob@example.com").put("created_at", "2026-12-18 10:00:00")
                .put("unique_id", "u-" + commentId).put("user_avatar", new JSONObject().put("avatar", new JSONObject().put("url", "")));
        // Every push is posted as notification id 1, so clearing first keeps the wait below from
        // succeeding on the previous push's notification.
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        // The package is set so only this app's receiver gets the broadcast; the comment travels
        // as a JSON string under "extra" inside the data extra.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("extra", extra).toString()));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).getNotification(1) != null;
            }
        });
        return shadowOf(notifications).getNotification(1);
    }

    /**
     * The sound switch starts on, so the first push carries the default notification sound. Each
     * tap flips it: off gives a null sound, and on again restores the default, each checked with a
     * new comment id.
     */
    @Test
    public void theSoundSwitchDecidesWhetherAPushRings() throws Exception {
        SettingFragment settings = settings();
        // untouched, the switch is on and a push rings
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), push(900).sound);
        tap(settings, "Notification sound");
        assertNull(push(901).sound);

        tap(settings, "Notification sound");
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), push(902).sound);
    }

    @Test
    public void cancelKeepsTheUserInAndSigningOutReturnsToTheLoginScreenAndTheNextStartAsksToSignIn() throws Exception {
        // Cancels one sign-out, then confirms a second; the same settings screen is kept to check
        // its finishing state and result code.
        SettingFragment settings = settings();
        Activity screen = settings.getActivity();
        tap(settings, "Sign out");
        ShadowDialog.getLatestDialog().findViewById(R.id.peldavik_dialog_negative_button).performClick();
        // Advancing the main looper three seconds lets any delayed sign-out work run, so a screen
        // still not finishing shows that cancel left the user signed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(screen.isFinishing());

        tap(settings, "Sign out");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation text is compared exactly as the dialog shows it.
        assertEquals("Are your sure to sign out?", ((TextView) dialog.findViewById(R.id.peldavik_dialog_message)).getText().toString());
        dialog.findViewById(R.id.peldavik_dialog_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(screen.isFinishing());
        // The screen reports RESULT_SIGN_OUT to whoever started it, and that result is what
        // routing acts on next.
        assertEquals(UICodes.SettingsResultCode.RESULT_SIGN_OUT.value, shadowOf(screen).getResultCode());
        // A RoutingActivity built from the restart intent must lead to login, and so must a fresh
        // app start, which shows the stored sign-in was cleared.
        next(Robolectric.buildActivity(RoutingActivity.class, routeRestart(routing, screen)).setup().get(), LoginActivity.class);
        next(startApp(new Intent(Intent.ACTION_MAIN)), LoginActivity.class);
    }

    @Test
    public void signingOutFinishesWhenTheScreenIsLeftBeforeItsDelayEnds() throws Exception {
        SettingFragment settings = settings();
        Activity screen = settings.getActivity();
        tap(settings, "Sign out");
        ShadowDialog.getLatestDialog().findViewById(R.id.peldavik_dialog_positive_button).performClick();
        screen.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(startApp(new Intent(Intent.ACTION_MAIN)), LoginActivity.class);
    }

    @Test
    public void theClearDataDialogTypeAsksToSignOut() throws Exception {
        HomeActivity home = home(new Intent(Intent.ACTION_MAIN));
        // Asking the same factory for a room-create dialog first checks that an earlier request
        // does not carry over into the clear-data dialog, whose title must read "Sign Out".
        PeldavikDialogFactory factory = new PeldavikDialogFactory();
        factory.getDialog(PeldavikDialogFactory.TYPE_ROOM_CREATE, null);
        factory.getDialog(PeldavikDialogFactory.TYPE_SETTING_CLEAR_DATA, null).showPeldavikDialog(home.getSupportFragmentManager());
        assertEquals("Sign Out", ((TextView) peldavikDialog(home).getView().findViewById(R.id.peldavik_dialog_tittle)).getText().toString());
    }

    @Test
    public void thePasswordDialogShowsThePasswordsWhenTickedAndIsRecreatedWithItsScreen() throws Exception {
        final SettingFragment settings = settings();
        tap(settings, "Account");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(settings.getActivity()).peekNextStartedActivity() != null;
            }
        });
        // Built through a controller from the intent settings started, rather than through next(),
        // so the screen can be recreated below.
        ActivityController<SettingAccountActivity> account = Robolectric.buildActivity(SettingAccountActivity.class,
                shadowOf(settings.getActivity()).getNextStartedActivity()).setup();
        View dialog = dialog(account.get(), R.id.editPassword);
        dialog.findViewById(R.id.seeCurrentPassword).performClick();
        dialog.findViewById(R.id.seeNewPassword).performClick();
        // Expected type for a shown password: TYPE_CLASS_TEXT (1) or
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90) gives 0x91; both fields must carry it after
        // their boxes are ticked.
        int shown = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        assertEquals(shown, ((EditText) dialog.findViewById(R.id.peldavik_dialog_password_current)).getInputType());
        assertEquals(shown, ((EditText) dialog.findViewById(R.id.peldavik_dialog_password_new)).getInputType());

        // After recreation the dialog is looked up again on the new activity instance, and its
        // title proves it was restored with the screen.
        account.recreate();
        dialog = peldavikDialog(account.get()).getView();
        assertEquals("Change Password", ((TextView) dialog.findViewById(R.id.peldavik_dialog_tittle)).getText().toString());
    }

    @Test
    public void aNewDisplayNameReachesTheServer() throws Exception {
        // Renames through the name dialog, then checks the toast, the label on the profile, and
        // the user name the server reports on a new connection.
        SettingAccountActivity account = account();
        View dialog = dialog(account, R.id.textView_editName);
        ((EditText) dialog.findViewById(R.id.peldavik_dialog_editText)).setText("Alice Liddell");
        dialog.findViewById(R.id.peldavik_dialog_positive_button).performClick();

        waitForToast("Username changed");
        assertEquals("Alice Liddell", text(account, R.id.textView_editName));
        assertEquals("Alice Liddell", client("alice123").getAboutMe().result.userName);
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndTheRightOneChangesIt() throws Exception {
        // First tries a wrong old password: the failure toast shows, and the original password
        // must still connect, proving nothing changed on the server.
        SettingAccountActivity account = account();
        account.findViewById(R.id.textViewChangePassword).performClick();
        ChangePasswordActivity change = next(account, ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.editChange_Password_old)).setText("not-alice");
        ((EditText) change.findViewById(R.id.editChange_Password_New)).setText("alice456");
        change.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        waitForToast("Change password failed");
        client("alice123");

        ((EditText) change.findViewById(R.id.editChange_Password_old)).setText("alice123");
        change.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        waitForToast("Password changed");
        // With the right old password the change succeeds and the screen closes. Afterwards the
        // new password connects and the old one must be refused with InvalidCredentialException.
        assertTrue(change.isFinishing());
        client("alice456");
        try {
            client("alice123");
            fail("the old password still signs in");
        } catch (InvalidCredentialException expected) {
        }
    }

    @Test
    public void aRecreatedChangePasswordScreenLeavesTheChangeToTheNewOne() throws Exception {
        SettingAccountActivity account = account();
        account.findViewById(R.id.textViewChangePassword).performClick();
        // The activity is started from the intent the account screen recorded, so the controller
        // can recreate it while the earlier instance is kept for comparison.
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(account).getNextStartedActivity()).setup();
        ChangePasswordActivity gone = controller.get();
        ChangePasswordActivity change = controller.recreate().get();
        ((EditText) change.findViewById(R.id.editChange_Password_old)).setText("alice123");
        ((EditText) change.findViewById(R.id.editChange_Password_New)).setText("alice456");
        change.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        waitForToast("Password changed");
        // Saving on the recreated instance closes that instance, while the destroyed earlier one
        // is never asked to finish.
        assertTrue(change.isFinishing());
        assertFalse(gone.isFinishing());
    }

    @Test
    public void theProfilesPasswordDialogChangesToAPasswordWithASemicolon() throws Exception {
        // The new password contains a semicolon; connecting with it afterwards is the assertion
        // that the character reached the server unchanged.
        View dialog = dialog(account(), R.id.editPassword);
        ((EditText) dialog.findViewById(R.id.peldavik_dialog_password_current)).setText("alice123");
        ((EditText) dialog.findViewById(R.id.peldavik_dialog_password_new)).setText("semi;colon");
        dialog.findViewById(R.id.peldavik_dialog_positive_button).performClick();
        waitForToast("Password changed");
        client("semi;colon");
    }

    @Test
    public void aPickedAndCroppedAvatarReachesTheServer() throws Exception {
        SettingAccountActivity account = account();
        // The permission is granted before the click, and the recorded request is then answered by
        // hand with its own request code so the activity's handler sees a grant.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account.findViewById(R.id.textViewEditPic).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(account).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        account.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The grant leads to a gallery pick; an empty temporary file is returned as the picked
        // image.
        Intent gallery = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.fromFile(folder.newFile("holiday.png"));
        shadowOf(account).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        // The crop screen writes the square picture to the output it was given
        Intent crop = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] cropped = "cropped picture".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(output.getPath());
        out.write(cropped);
        out.close();
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        waitForToast("Avatar changed");
        // The avatar URL the server now reports is downloaded and must hold exactly the cropped
        // bytes, not the empty picked file.
        String url = client("alice123").getAboutMe().result.userAvatarUrl;
        byte[] stored = app.getHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        assertArrayEquals(cropped, stored);
    }

    /** In share mode, taps the room on the home screen and picks the topic in TopicListDialog. */
    private void shareInto(final HomeActivity home, String roomName, String topicTitle) throws Exception {
        // Each row view is built from the adapter to read its title, and the first matching row is
        // clicked with its position also passed as its id; the test fails if no title matches.
        ListView topics = topicsOf(home, roomName);
        for (int i = 0; i < topics.getAdapter().getCount(); i++) {
            View topic = topics.getAdapter().getView(i, null, topics);
            if (((TextView) topic.findViewById(R.id.row_title)).getText().toString().equals(topicTitle)) {
                topics.performItemClick(topic, i, i);
                return;
            }
        }
        fail("no topic " + topicTitle);
    }

    /** In share mode, taps the room on the home screen; answers the topics TopicListDialog lists. */
    private static ListView topicsOf(final HomeActivity home, String roomName) throws Exception {
        // Waits until the room list has an adapter and at least one laid-out child, because
        // findViewByPosition below gives only laid-out rows.
        final RecyclerView rooms = (RecyclerView) home.findViewById(R.id.rooms_recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rooms.getAdapter() != null && rooms.getChildCount() > 0;
            }
        });
        RoomsAdapter adapter = (RoomsAdapter) rooms.getAdapter();
        int position = 0;
        while (!adapter.getSelectedRooms(position).getName().equals(roomName)) position++;
        View row = rooms.getLayoutManager().findViewByPosition(position);
        // Taps the row's centre, for example x = 0 + 1081 / 2 = 540 with integer division. A down
        // event and an up event 50 ms later go to the RecyclerView itself, so its touch handling
        // sees a whole tap.
        float x = row.getX() + row.getWidth() / 2, y = row.getY() + row.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        rooms.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rooms.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        return shownTopics(home);
    }

    /** Waits for TopicListDialog to list topics; answers its list. */
    private static ListView shownTopics(final FragmentActivity home) throws Exception {
        // The dialog is looked up by tag on every poll and again on return, because after
        // recreation it is a new fragment instance. The wait ends only once its list shows at
        // least one topic.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("choose_topic");
                return dialog != null && dialog.getView() != null
                        && ((ListView) dialog.getView().findViewById(R.id.listview_topic)).getAdapter().getCount() > 0;
            }
        });
        return (ListView) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("choose_topic"))
                .getView().findViewById(R.id.listview_topic);
    }

    /**
     * Returns the id of the first topic in General with this exact title; no match fails the test
     * with an AssertionError.
     */
    private int topicId(String title) {
        for (us.calnerio.model.Topic topic : general().topics_()) {
            if (topic.title.equals(title)) return topic.id;
        }
        throw new AssertionError("no topic " + title);
    }

    @Test
    public void sharedTextOpensTheChosenTopicWithItInTheCommentBoxAndIsSent() throws Exception {
        // A plain-text share intent starts the app in share mode, and choosing a topic should open
        // its chat room with the shared text already in the comment box.
        HomeActivity home = home(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        final TopicLoads loads = topicLoads();
        shareInto(home, "General", "Planning");
        // The chosen topic's comments come back, from the phone and the server, before the chat room
        // is built, as on a device
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.done();
            }
        });
        // The chat room is built from the intent home started only after the topic loads are done,
        // so it opens on the same loaded state as on a device.
        ChatroomActivity chat = Robolectric.buildActivity(ChatroomActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final EditText box = (EditText) chat.findViewById(R.id.editTextPutComment);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getText().toString().equals("look at this");
            }
        });
        chat.findViewById(R.id.btSend).performClick();

        final PeldavikClient alice = client("alice123");
        final int planning = topicId("Planning");
        // Polls the server's latest comments of the Planning topic until the shared text appears,
        // proving the send reached the server.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (CommentData comment : alice.getLastComments(0, planning, 0).result) {
                    if (comment.message.equals("look at this")) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void theTopicChooserIsRecreatedWithItsScreenAndThenOnlyCloses() throws Exception {
        signIn("alice@example.com", "alice123");
        final RoutingActivity routing = startApp(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(routing).peekNextStartedActivity() != null;
            }
        });
        // Home is built through a controller so it can be recreated while the topic chooser is
        // open.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, shadowOf(routing).getNextStartedActivity()).setup();
        topicsOf(home.get(), "General");
        home.recreate();
        ListView topics = shownTopics(home.get());
        // After recreation, picking the first topic must only close the chooser: idle() lets the
        // dismissal run, after which no dialog remains and no screen was started.
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        idle();
        assertNull(home.get().getSupportFragmentManager().findFragmentByTag("choose_topic"));
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void aSharedImageIsConfirmedAndUploadedToTheChosenTopic() throws Exception {
        File image = folder.newFile("sunset.png");
        FileOutputStream out = new FileOutputStream(image);
        out.write("shared picture".getBytes("UTF-8"));
        out.close();
        // The shared image is a temporary file with known content, handed over as a file URI in
        // the stream extra of an image/png share.
        HomeActivity home = home(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
        shareInto(home, "General", "Planning");
        ShareConfirmationActivity confirm = next(home, ShareConfirmationActivity.class);
        // The confirmation screen names the chosen topic in its subtitle, and Send goes on to the
        // chat room.
        assertEquals("Planning", text(confirm, R.id.toolbar_subtitle));
        confirm.findViewById(R.id.button_send).performClick();
        next(confirm, ChatroomActivity.class);

        final PeldavikClient alice = client("alice123");
        final int planning = topicId("Planning");
        // Polls the Planning topic's file list until a file named after the shared file,
        // "sunset.png", appears on the server.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (TopicFile file : alice.listTopicFiles(planning).result) {
                    if (file.name.equals("sunset.png")) return true;
                }
                return false;
            }
        });
    }
}
