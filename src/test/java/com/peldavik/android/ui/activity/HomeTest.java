/*
 * Robolectric tests of the home screen and the screens it leads to, run against the test server
 * with real sign-ins. Most tests reach HomeActivity through home(), which signs in, starts
 * RoutingActivity, waits until it starts an activity and builds HomeActivity from that intent. The
 * RoutingActivity is kept in the routing field so a test can hand HomeActivity's result back to
 * it. Helpers run the main looper with settle, poll with waitFor, read row texts from the attached
 * children of RecyclerViews, dispatch synthetic touches and find the dialog fragment tagged
 * peldavik_dialog. What the server holds is checked separately, through PeldavikClient connections
 * made by client().
 */
package com.peldavik.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.AppHarness;
import com.peldavik.android.ui.viewadapter.MentionsAdapter;
import com.peldavik.android.ui.viewadapter.RoomsAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.model.MentionContent;
import us.calnerio.model.RoomContent;
import us.calnerio.model.event.active.UserCompanyLoadSucceeded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppHarness {

    /**
     * RoutingActivity of the latest home() call; the mentions test feeds HomeActivity's result
     * back into it to see which activity it starts next.
     */
    private RoutingActivity routing;

    /** Starts the app signed in and builds the HomeActivity that RoutingActivity opens once the rooms have loaded. */
    private ActivityController<HomeActivity> home(String email, String password, Intent start) throws Exception {
        signIn(email, password);
        routing = startApp(start);
        // Peeking leaves the started intent queued, so getNextStartedActivity below still returns
        // it once the poll succeeds.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(routing).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(routing).getNextStartedActivity();
        // Fails the test if routing led anywhere but HomeActivity, for example back to sign-in.
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and its loads begin.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Lets layout and the first posted work run before the test reads any view.
        settle();
        return home;
    }

    /**
     * A plain ACTION_MAIN launch, with no join link for the app to act on.
     */
    private ActivityController<HomeActivity> home(String email, String password) throws Exception {
        return home(email, password, new Intent(Intent.ACTION_MAIN));
    }

    private PeldavikClient client(String email, String password) throws Exception {
        // Tests that call client() before any home() call find no configuration yet; it is created
        // and fetched here so connect has the server settings to use.
        if (app.getConfiguration() == null) {
            app.createConfiguration();
            app.getConfiguration().fetchIfNeeded();
        }
        return PeldavikClient.connect(app.getConfiguration(), email, password, app.getHttpClient());
    }

    /** Runs the main looper, letting short delays (layout, the tab reselection) pass. */
    private static void settle() throws Exception {
        // Ten rounds of 10 ms looper idling, each followed by a real 10 ms sleep that gives
        // background threads time to post their results; roughly 100 ms in total.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The texts of the view {@code id} in the rows the list shows. */
    private static List<String> texts(RecyclerView list, int id) {
        // Only children attached to the list are read, so an index here is a child index, not an
        // adapter position; a row without the view throws a NullPointerException.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Waits until the list shows a row whose view {@code id} reads {@code text}; answers its position. */
    private static int waitForRow(final RecyclerView list, final int id, final String text) throws Exception {
        // settle runs inside every poll so that layout and posted results can change the rows
        // between checks.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                settle();
                return texts(list, id).contains(text);
            }
        });
        // The child index of the first matching row, the form tap, longTap and texts expect.
        return texts(list, id).indexOf(text);
    }

    /**
     * A down and an up at the row's centre 50 ms apart, well under the long-press timeout, so the
     * list takes it as a click; a row at top 100 with height 60 is pressed at y 130.
     */
    private static void tap(RecyclerView list, int row) {
        View child = list.getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Holds a finger on the row past the long-press timeout. */
    private static void longTap(RecyclerView list, int row) {
        View child = list.getChildAt(row);
        long now = SystemClock.uptimeMillis();
        // The finger goes down 1 px inside the row's top-left corner and no up event follows.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, child.getLeft() + 1, child.getTop() + 1, 0));
        // Idling for twice the timeout lets the delayed long-press check the list posted on the
        // down event run.
        shadowOf(Looper.getMainLooper()).idleFor(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
    }

    /** What the pull of a SwipeRefreshLayout does: calls its refresh listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reads the private listener field by reflection; if the field is absent getDeclaredField
        // throws, and an unset listener makes the cast value null and onRefresh throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Settles first so a dialog shown by a fragment transaction is committed before the lookup;
     * the assertion fails if no dialog is shown under the tag.
     */
    private static DialogFragment dialog(FragmentActivity activity) throws Exception {
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("peldavik_dialog");
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static void click(DialogFragment dialog, int id) {
        // performClick runs the button's listener at once on the calling thread.
        dialog.getDialog().findViewById(id).performClick();
    }

    /** Opens the floating button's chooser, picks option (0 create, 1 join) and answers the dialog it opens. */
    private DialogFragment choose(HomeActivity home, int option) throws Exception {
        // The floating button opens the chooser dialog; the option list sits inside it.
        home.findViewById(R.id.home_fab).performClick();
        DialogFragment chooser = dialog(home);
        ListView options = (ListView) chooser.getDialog().findViewById(R.id.listView_optional_join);
        // Passes no view: only the position and id matter to the list's item click listener.
        options.performItemClick(null, option, option);
        click(chooser, R.id.peldavik_dialog_positive_button);
        // After the chooser's button, the same tag now finds the dialog the choice opened.
        return dialog(home);
    }

    /** The code of a room, the last part of its join link, as the server lists it to the client. */
    private static String codeOf(PeldavikClient client, String name) {
        for (RoomContent room : client.listRooms(1).result) {
            if (room.name.equals(name)) {
                String link = room.attributes.get("urlSecretCode");
                return link.substring(link.lastIndexOf('/') + 1);
            }
        }
        // Stops the test when the name is not among the rooms the client lists.
        throw new AssertionError("no room " + name);
    }

    private static List<String> roomsOnServer(PeldavikClient client) {
        List<String> names = new ArrayList<>();
        for (RoomContent room : client.listRooms(1).result) {
            names.add(room.name);
        }
        return names;
    }

    private static void waitForTitle(final HomeActivity home, final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the toolbar title exactly, so waitFor keeps polling until the company
                // load has set it.
                return ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString().equals(title);
            }
        });
    }

    private static RecyclerView rooms(HomeActivity home) {
        return (RecyclerView) home.findViewById(R.id.rooms_recycler_view);
    }

    @Test
    public void theCompanyRoomsAreListedAndPullingRefreshesThem() throws Exception {
        // The signed-in user starts with the General and Board rooms.
        HomeActivity home = home("alice@example.com", "alice123").get();
        waitForRow(rooms(home), R.id.tvName, "General");
        waitForRow(rooms(home), R.id.tvName, "Board");

        // The live channel is down, so only the pull can bring the room bob makes for alice
        app.getPeldavikListener().stop();
        // Bob's room and invitation reach the server directly, not through alice's app.
        PeldavikClient bob = client("bob@example.com", "bob12345");
        RoomContent made = bob.createRoom("Bob's Room", "1").result;
        bob.inviteOther(made.id, "alice@example.com");
        settle();
        // Checked before the pull, so the pull alone is shown to add the room.
        assertFalse(texts(rooms(home), R.id.tvName).contains("Bob's Room"));

        pull((SwipeRefreshLayout) home.findViewById(R.id.swipeLayout));
        waitForRow(rooms(home), R.id.tvName, "Bob's Room");
    }

    @Test
    public void theCompanyHeaderShowsAndTheCompanyListSwitchesCompanyAndRooms() throws Exception {
        // Joining carol's room by its code makes alice a member of carol's company too
        client("alice@example.com", "alice123").joinRoom("second");
        ActivityController<HomeActivity> controller = home("alice@example.com", "alice123");
        HomeActivity home = controller.get();
        waitForTitle(home, "Example Company");
        // The subtitle is built from the server's data for alice: two companies once she has
        // joined carol's room, and one unread mention.
        assertEquals("2 Companies, 1 Unread Mention", ((TextView) home.findViewById(R.id.toolbar_subtitle)).getText().toString());

        // Tapping the toolbar header opens the company list.
        home.findViewById(R.id.toolbar_parent_layout).performClick();
        CompanyListActivity companies = next(home, CompanyListActivity.class);
        RecyclerView list = (RecyclerView) companies.findViewById(R.id.company_recycler_list);
        // Choosing a company finishes the list at once.
        tap(list, waitForRow(list, R.id.tvName, "Second Company"));
        assertTrue(companies.isFinishing());

        // The cycle HomeActivity goes through when the company list covers it and closes; on
        // resume it shows only the chosen company's room.
        controller.pause().stop().restart().start().resume();
        waitForRow(rooms(home), R.id.tvName, "Second Room");
        assertEquals(1, rooms(home).getAdapter().getItemCount());
        waitForTitle(home, "Second Company");
    }

    @Test
    public void theHomeAndCompanyListScreensStopListeningOnceDestroyed() throws Exception {
        ActivityController<HomeActivity> controller = home("alice@example.com", "alice123");
        waitForTitle(controller.get(), "Example Company");
        // One home screen means one subscriber to company loads.
        assertEquals(1, subscribers(UserCompanyLoadSucceeded.class));
        // turning the phone builds the home screen again
        controller.recreate();
        settle();
        // Still one after recreation: the destroyed instance has unsubscribed and only the new one
        // listens.
        assertEquals(1, subscribers(UserCompanyLoadSucceeded.class));

        controller.get().findViewById(R.id.toolbar_parent_layout).performClick();
        CompanyListActivity companies = next(controller.get(), CompanyListActivity.class);
        // The company list subscribes as well, making two.
        assertEquals(2, subscribers(UserCompanyLoadSucceeded.class));
        // Destroying the list through the instrumentation removes its subscription and leaves the
        // home screen's.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(companies);
        assertEquals(1, subscribers(UserCompanyLoadSucceeded.class));
    }

    @Test
    public void aLongTapOnACompanyStoresItsNameWithItsId() throws Exception {
        client("alice@example.com", "alice123").joinRoom("second");
        HomeActivity home = home("alice@example.com", "alice123").get();
        waitForTitle(home, "Example Company");
        home.findViewById(R.id.toolbar_parent_layout).performClick();
        CompanyListActivity companies = next(home, CompanyListActivity.class);
        RecyclerView list = (RecyclerView) companies.findViewById(R.id.company_recycler_list);
        // A long press selects the company just as a tap does, finishing the list.
        longTap(list, waitForRow(list, R.id.tvName, "Second Company"));
        assertTrue(companies.isFinishing());
        // The chosen name is kept under company_name in the app's shared preferences.
        assertEquals("Second Company", app.getSharedPreferences().getString("company_name", null));
    }

    @Test
    public void leavingTheCompanyListWhileItLoadsClosesItsLoadingDialog() throws Exception {
        HomeActivity home = home("alice@example.com", "alice123").get();
        home.findViewById(R.id.toolbar_parent_layout).performClick();
        // Built by hand from the intent the header click started and stopped at resume, so the
        // company load is still running and its progress dialog showing.
        ActivityController<CompanyListActivity> companies = Robolectric.buildActivity(CompanyListActivity.class,
                shadowOf(home).getNextStartedActivity()).create().start().resume();
        assertTrue(companies.get().progressDialog.isShowing());
        // Destroying mid-load must dismiss the dialog.
        companies.pause().stop().destroy();
        assertFalse(companies.get().progressDialog.isShowing());
    }

    @Test
    public void theMentionsTabListsMentionsAndOpeningOneOpensItsRoomAtTheMention() throws Exception {
        HomeActivity home = home("alice@example.com", "alice123").get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView mentions = (RecyclerView) home.findViewById(R.id.mention_recycler_view);
        int row = waitForRow(mentions, R.id.tvName, "bob mentions you");
        // The row's topic and comment views show where and what the mention says.
        assertEquals("General", texts(mentions, R.id.tvTopic).get(row));
        assertEquals("Hi @alice, the plan is at https://example.com/plan", texts(mentions, R.id.tvComment).get(row));

        tap(mentions, row);
        // Tapping a mention finishes the home screen with a result instead of opening the chat
        // itself.
        assertTrue(home.isFinishing());
        // Routing started HomeActivity for a result; handing it HomeActivity's result code and
        // intent makes routing start the chat room.
        Intent started = shadowOf(routing).peekNextStartedActivityForResult().intent;
        shadowOf(routing).receiveResult(started, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
        Intent chat = shadowOf(routing).getNextStartedActivity();
        assertEquals(ChatroomActivity.class.getName(), chat.getComponent().getClassName());
        // The first mention the server lists is the one the row showed.
        MentionContent mention = client("alice@example.com", "alice123").getMentionedComments(1).result.get(0);
        assertEquals("Welcome", mention.topicName);
        assertEquals(mention.roomId, chat.getIntExtra("roomId", 0));
        assertEquals(mention.topicId, chat.getIntExtra("topicId", 0));
        assertEquals(mention.commentId, chat.getIntExtra("commentId", 0));
        assertTrue(chat.getBooleanExtra("isFromMention", false));
        // The stored mention_id is an int, while the server gives it as a string attribute, so
        // both are compared as strings.
        assertEquals(mention.attributes.get("mention_id"), String.valueOf(app.getSharedPreferences().getInt("mention_id", 0)));
    }

    @Test
    public void creatingARoomAddsItAndAnEmptyNameIsRefused() throws Exception {
        HomeActivity home = home("alice@example.com", "alice123").get();
        PeldavikClient alice = client("alice@example.com", "alice123");
        DialogFragment create = choose(home, 0);
        assertEquals("Create New Room", text(create, R.id.peldavik_dialog_tittle));
        // Confirms with the name field left empty.
        click(create, R.id.peldavik_dialog_positive_button);
        settle();
        assertEquals("can't be blank", ShadowToast.getTextOfLatestToast());
        // Two rooms, General and Board: nothing was created for the blank name.
        assertEquals(2, roomsOnServer(alice).size());

        // the dialog stays open for the name to be given
        assertTrue(create.getDialog().isShowing());
        ((EditText) create.getDialog().findViewById(R.id.peldavik_dialog_editText)).setText("Launch");
        click(create, R.id.peldavik_dialog_positive_button);
        // Waits until the created room appears in the rooms list.
        waitForRow(rooms(home), R.id.tvName, "Launch");
        assertTrue(roomsOnServer(alice).contains("Launch"));
    }

    @Test
    public void joiningARoomByItsCodeAddsIt() throws Exception {
        PeldavikClient bob = client("bob@example.com", "bob12345");
        // Bob creates the room; alice joins it by its code alone.
        bob.createRoom("Open Room", "1");
        HomeActivity home = home("alice@example.com", "alice123").get();
        DialogFragment join = choose(home, 1);
        assertEquals("Join New Room", text(join, R.id.peldavik_dialog_tittle));
        ((EditText) join.getDialog().findViewById(R.id.peldavik_dialog_editText)).setText(codeOf(bob, "Open Room"));
        click(join, R.id.peldavik_dialog_positive_button);
        waitForRow(rooms(home), R.id.tvName, "Open Room");
        assertTrue(roomsOnServer(client("alice@example.com", "alice123")).contains("Open Room"));
    }

    @Test
    public void aJoinLinkGivenToTheAppJoinsItsRoom() throws Exception {
        PeldavikClient bob = client("bob@example.com", "bob12345");
        bob.createRoom("Linked Room", "1");
        // A view intent for the "/e/<code>" link starts the app; the home screen then lists the
        // room it joined.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/e/" + codeOf(bob, "Linked Room")));
        HomeActivity home = home("alice@example.com", "alice123", link).get();
        waitForRow(rooms(home), R.id.tvName, "Linked Room");
        assertTrue(roomsOnServer(client("alice@example.com", "alice123")).contains("Linked Room"));
    }

    @Test
    public void aRoomThatNeedsApprovalSaysSo() throws Exception {
        // Bob joins Board here only by its code "board".
        HomeActivity home = home("bob@example.com", "bob12345").get();
        DialogFragment join = choose(home, 1);
        ((EditText) join.getDialog().findViewById(R.id.peldavik_dialog_editText)).setText("board");
        click(join, R.id.peldavik_dialog_positive_button);
        DialogFragment notice = dialog(home);
        // The notice title carries the code as it was typed, lower case.
        assertEquals("You're joining board", text(notice, R.id.peldavik_dialog_tittle));
        assertTrue(text(notice, R.id.peldavik_dialog_message).contains("need approval"));
        click(notice, R.id.peldavik_dialog_positive_button);

        // Bob is not a member yet, so no new room reaches him live: the next load lists it as pending
        pull((SwipeRefreshLayout) home.findViewById(R.id.swipeLayout));
        int row = waitForRow(rooms(home), R.id.tvName, "Board");
        // Until approved, the room's row shows a pending state in its topic and comment views.
        assertEquals("Pending", texts(rooms(home), R.id.tvTopic).get(row));
        assertEquals("Waiting for Approval from Company Admin", texts(rooms(home), R.id.tvComment).get(row));
        tap(rooms(home), row);
        // Tapping the pending row shows the notice again, titled with the room's name this time.
        assertEquals("You're joining Board", text(dialog(home), R.id.peldavik_dialog_tittle));
    }

    @Test
    public void thePendingApprovalIconAndTheUserManagementScreenShowTheMembers() throws Exception {
        // Bob's join request for Board is what alice's user management screen is expected to show.
        client("bob@example.com", "bob12345").joinRoom("board");
        HomeActivity home = home("alice@example.com", "alice123").get();
        final MenuItem item = ((Toolbar) home.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.user_management);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the menu icon was loaded from the unread variant of the user
                // management drawable.
                return shadowOf(item.getIcon()).getCreatedFromResId() == R.drawable.icon_user_management_unread;
            }
        });

        // Selects the menu item directly instead of tapping the toolbar.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.user_management));
        UserManagementActivity users = next(home, UserManagementActivity.class);
        RecyclerView list = (RecyclerView) users.findViewById(R.id.user_management_list);
        waitForRow(list, R.id.room_info_name, "bob");
        assertEquals(Arrays.asList("alice", "bob"), texts(list, R.id.room_info_name));
        // Alice is listed first and Bob second, his tag marking the request awaiting approval.
        assertEquals(Arrays.asList("Teams", "Pending Approval"), texts(list, R.id.room_info_tag));
    }

    @Test
    public void theOlderRoomListOpensAndListsTheRooms() throws Exception {
        // Called only to sign in and load alice's rooms; the home screen itself is unused.
        home("alice@example.com", "alice123");
        RoomListActivity roomList = Robolectric.buildActivity(RoomListActivity.class, new Intent(app, RoomListActivity.class)).setup().get();
        ListView list = (ListView) roomList.findViewById(R.id.listViewRoomList);
        // Has the ListView create its item views so their texts can be read.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        // containsAll allows further rooms; the assertion message lists the names found.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("General", "Board")));
    }

    @Test
    public void signedOutTheHomeAndTheOlderRoomListScreensCloseInsteadOfRunningEmpty() throws Exception {
        // Android starts and resumes no activity that finished in onCreate; Robolectric's setup would
        assertTrue(Robolectric.buildActivity(HomeActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(RoomListActivity.class).create().get().isFinishing());
    }

    @Test
    public void aStoredCompanyTheUserIsNotInGivesWayToTheFirstOfHers() throws Exception {
        // Company 2 is not one of alice's companies.
        app.getSharedPreferences().edit().putInt("company_id", 2).commit();
        HomeActivity home = home("alice@example.com", "alice123").get();
        waitForTitle(home, "Example Company");
        // The home screen replaces the stored id with alice's first company, id 1.
        assertEquals(1, app.getSharedPreferences().getInt("company_id", 0));
    }

    @Test
    public void theShownDialogIsRecreatedWithItsActivity() throws Exception {
        ActivityController<HomeActivity> controller = home("bob@example.com", "bob12345");
        // Opens the chooser and checks it shows before the recreation.
        controller.get().findViewById(R.id.home_fab).performClick();
        dialog(controller.get());
        controller.recreate();
        // The recreated activity shows the chooser again with its title.
        assertEquals("Join a room using", text(dialog(controller.get()), R.id.peldavik_dialog_tittle));

        // the recreated chooser has lost the activity's listener: its button only closes it
        click(dialog(controller.get()), R.id.peldavik_dialog_positive_button);
        // A new chooser from the recreated activity opens the join dialog as usual.
        DialogFragment join = choose(controller.get(), 1);
        controller.recreate();
        join = dialog(controller.get());
        assertEquals("Join New Room", text(join, R.id.peldavik_dialog_tittle));
        // The negative button closes the recreated join dialog.
        click(join, R.id.peldavik_dialog_negative_button);

        join = choose(controller.get(), 1);
        ((EditText) join.getDialog().findViewById(R.id.peldavik_dialog_editText)).setText("board");
        click(join, R.id.peldavik_dialog_positive_button);
        // Joining Board by its code raises the approval notice, which must survive recreation too.
        assertEquals("You're joining board", text(dialog(controller.get()), R.id.peldavik_dialog_tittle));
        controller.recreate();
        assertEquals("You're joining board", text(dialog(controller.get()), R.id.peldavik_dialog_tittle));
    }

    @Test
    public void rowTimesAreReadInTwentyFourHoursAndARecycledRowDropsTheLastRoomsTime() throws Exception {
        // The default zone is global to the JVM, so it is restored in the finally block for the
        // tests that follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            HomeActivity home = home("alice@example.com", "alice123").get();
            RecyclerView list = rooms(home);
            waitForRow(list, R.id.tvName, "Board");
            RoomsAdapter rooms = (RoomsAdapter) list.getAdapter();
            // Picks the position of General among the first two rows; Board takes the other one.
            int general = rooms.getSelectedRooms(0).getName().equals("General") ? 0 : 1, board = 1 - general;
            // half past noon GMT is 07:30 in New York, the same day
            rooms.getSelectedRooms(general).putAttribute("lastCommentMessageTime", "2014-03-05 12:30:00");
            // One holder bound twice acts as a recycled row: the second bind must clear what the
            // first one set.
            RoomsAdapter.RoomItemViewHolder row = rooms.onCreateViewHolder(list, 0);
            rooms.onBindViewHolder(row, general);
            // With this default zone the bound row reads the date 2014/03/05.
            assertEquals("2014/03/05", row.textViewCommentTime.getText().toString());
            // Board has no comment, so no time
            rooms.onBindViewHolder(row, board);
            // A room with no comment time must leave the field empty, not General's leftover text.
            assertEquals("", row.textViewCommentTime.getText().toString());

            ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
            list = (RecyclerView) home.findViewById(R.id.mention_recycler_view);
            waitForRow(list, R.id.tvName, "bob mentions you");
            MentionsAdapter mentions = (MentionsAdapter) list.getAdapter();
            // Sets the mention's time directly so its row can be checked against the same date.
            mentions.getSelectedMention(0).getMentionContent().commentTime = "2014-03-05 12:30:00";
            MentionsAdapter.RoomItemViewHolder mentionRow = mentions.onCreateViewHolder(list, 0);
            mentions.onBindViewHolder(mentionRow, 0);
            assertEquals("2014/03/05", mentionRow.textViewCommentTime.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aRoomTheServerRefusesToCreateIsReported() throws Exception {
        HomeActivity home = home("alice@example.com", "alice123").get();
        DialogFragment create = choose(home, 0);
        ((EditText) create.getDialog().findViewById(R.id.peldavik_dialog_editText)).setText("   ");
        click(create, R.id.peldavik_dialog_positive_button);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls for the toast the app shows when the server refuses the room.
                return "Create room failed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
