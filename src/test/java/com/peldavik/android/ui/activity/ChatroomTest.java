/*
 * Drives the chat room screen end to end under Robolectric: each test signs in, starts the app,
 * taps through the home screen into ChatroomActivity, and then works its views while a second
 * signed-in client changes or reads the server's state. Asynchronous work is awaited by
 * registering EventSubscriber callbacks on the app's publisher and polling with waitFor until an
 * exact count of events, or a visible change, has arrived. Comment and topic lists are read
 * through their adapters, and drawn rows are fetched with shown only where a row's look is
 * checked. The routing field is set by home and read by enter, so home must run before enter.
 */
package com.peldavik.android.ui.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.AppHarness;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import us.calnerio.android.infrastructure.restclient.CommentData;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.model.Comment;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.MentionContent;
import us.calnerio.model.Participant;
import us.calnerio.model.RoomContent;
import us.calnerio.model.Topic;
import us.calnerio.model.TopicContent;
import us.calnerio.model.event.active.CommentPostingReceived;
import us.calnerio.model.event.active.TopicLoadMoreCommentsSucceeded;
import us.calnerio.model.event.active.UserRoomLoadSucceeded;
import us.calnerio.model.event.active.UserRoomsLoadSucceeded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat room, from the app's start as alice, against the stand-in server; bob acts through his own client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChatroomTest extends AppHarness {

    /**
     * A second user's client, connected in setup, that seeds comments, posts, deletes and reads
     * the server's state apart from the UI.
     */
    private PeldavikClient bob;
    /**
     * Set only by home(); enter() follows the route out of the home screen through it, so it is
     * null until home() has run.
     */
    private RoutingActivity routing;

    @Before
    public void signInAliceAndBob() throws Exception {
        signIn("alice@example.com", "alice123");
        // Connects with the app's own configuration and HTTP client, so interceptors added to that
        // client later in a test also see this client's requests.
        bob = PeldavikClient.connect(app.getConfiguration(), "bob@example.com", "bob12345", app.getHttpClient());
    }

    private HomeActivity home() throws Exception {
        // Starting with a plain MAIN intent goes through the routing screen, which then hands over
        // to the home screen.
        routing = startApp(new Intent(Intent.ACTION_MAIN));
        return next(routing, HomeActivity.class);
    }

    /**
     * Taps the row showing {@code text} in the home screen's list, then waits for the room's loads
     * (four from the rooms' list, three from a mention: each sets the room up again) and its topic's two.
     */
    private ChatroomActivity enter(HomeActivity home, int listId, String text, final int expectedRoomLoads) throws Exception {
        // Both recorders are registered before the tap, so no load triggered by the tap can come
        // before them and be missed.
        final List<UserRoomLoadSucceeded> loads = roomLoads();
        final TopicLoads topicLoads = topicLoads();
        final RecyclerView list = (RecyclerView) home.findViewById(listId);
        // row() throws if the RecyclerView has no child yet, so this waits until at least one row
        // is laid out.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        View child = row(list, text);
        // The tap lands at the row's centre: a row with left 0, width 360, top 100 and height 80
        // gives x = 180 and y = 140.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP only 50 ms apart are read as a tap, not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        final ChatroomActivity room = routeResult(routing, home, ChatroomActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is for exact equality: if more room loads arrive than expected, the
                // condition stays false.
                return loads.size() == expectedRoomLoads && topicLoads.done();
            }
        });
        return room;
    }

    private ChatroomActivity openGeneral() throws Exception {
        return enter(home(), R.id.rooms_recycler_view, "General", 4);
    }

    private static ListView comments(ChatroomActivity room) {
        // The comment list carries a header row, so its positions are one past the matching
        // adapter indexes while that header is present.
        return (ListView) room.findViewById(R.id.CommentListView);
    }

    /** The messages in the comment list, oldest first. */
    private static List<String> messages(ChatroomActivity room) {
        // The ListView wraps its adapter in a HeaderViewListAdapter; unwrapping it yields only
        // comments, indexed without the header rows.
        Adapter adapter = ((HeaderViewListAdapter) comments(room).getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((Comment) adapter.getItem(i)).getMessage());
        }
        return out;
    }

    private static List<String> topics(ChatroomActivity room) {
        // The topics' menu list has no header, so its adapter is used as it is and each item is a
        // Topic.
        Adapter adapter = ((ListView) room.findViewById(R.id.lvSlideMenu)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((Topic) adapter.getItem(i)).title);
        }
        return out;
    }

    private static String subtitle(ChatroomActivity room) {
        return ((TextView) room.findViewById(R.id.toolbar_subtitle)).getText().toString();
    }

    /** The list position of the comment with this message. */
    private static int position(ChatroomActivity room, String message) {
        int index = messages(room).indexOf(message);
        // The failure message lists the shown messages, which makes a missing comment easy to
        // diagnose.
        assertTrue(message + " in " + messages(room), index >= 0);
        // Adds the header rows to the adapter index: with one header, the comment at index 1 sits
        // at list position 2.
        return index + comments(room).getHeaderViewsCount();
    }

    /** The row shown for a list position. */
    private static View shown(ListView list, int position) throws Exception {
        // Pending layout work runs first, so the children match the current data.
        idle();
        // Children are counted from the first visible position, so a position that is scrolled out
        // of view gives null or the wrong row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the topics' menu with the toolbar's home button, taps the topic's row and waits for its two loads. */
    private void pickTopic(ChatroomActivity room, String title) throws Exception {
        // Registered before the click, for the same reason as in enter().
        final TopicLoads loads = topicLoads();
        room.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListView list = (ListView) room.findViewById(R.id.lvSlideMenu);
        int position = topics(room).indexOf(title);
        // The menu's rows carry no header, so the list position is also the adapter index and the
        // row id passed here.
        list.performItemClick(shown(list, position), position, position);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.done();
            }
        });
    }

    /**
     * Only attached children are searched, so the row must be laid out on screen for it to be
     * found.
     */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; a partial match
     * does not count.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Clicks a button of the Peldavik dialog on screen, after typing {@code input} into its field if given. */
    private static void answerDialog(ChatroomActivity room, String input, int button) throws Exception {
        DialogFragment dialog = peldavikDialog(room);
        if (input != null) {
            ((EditText) dialog.getView().findViewById(R.id.peldavik_dialog_editText)).setText(input);
        }
        dialog.getView().findViewById(button).performClick();
        // Runs the work the click posted, so the dialog's effect has begun before the caller goes
        // on.
        idle();
    }

    /**
     * Waits until the message's presence in the list equals shown, so one helper serves both for a
     * comment appearing and for one vanishing.
     */
    private static void waitFor(final ChatroomActivity room, final String message, final boolean shown) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages(room).contains(message) == shown;
            }
        });
    }

    /**
     * Room and topic ids are looked up through the second client, so the tests need not know the
     * server's ids in advance.
     */
    private int generalId() {
        for (RoomContent room : bob.listRooms(1).result) {
            if (room.name.equals("General")) return room.id;
        }
        throw new AssertionError("no room General");
    }

    private int topicId(String title) {
        for (TopicContent topic : bob.listTopics(generalId()).result) {
            if (topic.title.equals(title)) return topic.id;
        }
        throw new AssertionError("no topic " + title);
    }

    /** The topic's latest comments on the server, as bob reads them. */
    private List<CommentData> onServer(int topicId) {
        // The result is ordered oldest first, as messagesOnServer's use in the assertions relies
        // on.
        return bob.getLastComments(0, topicId, 0).result;
    }

    private List<String> messagesOnServer(int topicId) {
        List<String> out = new ArrayList<>();
        for (CommentData comment : onServer(topicId)) {
            out.add(comment.message);
        }
        return out;
    }

    @Test
    public void aRoomOpensFromTheRoomListWithItsTopicsAndTheLatestComments() throws Exception {
        ChatroomActivity room = openGeneral();

        assertEquals("General", ((TextView) room.findViewById(R.id.toolbar_title)).getText().toString());
        // the topic with the latest comment
        assertEquals("Planning", subtitle(room));
        assertEquals(Arrays.asList("The draft is ready"), messages(room));
        // The progress bar is hidden once the room's and topic's loads are done.
        assertEquals(View.GONE, room.findViewById(R.id.progressbar).getVisibility());

        room.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListView topics = (ListView) room.findViewById(R.id.lvSlideMenu);
        // The drawer opens asynchronously; idling lets its list lay out its rows before they are
        // read.
        idle();
        assertTrue(topics.isShown());
        // Rows are read by child index, which assumes both topics fit on screen with none scrolled
        // off.
        assertEquals("Welcome", ((TextView) topics.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Planning", ((TextView) topics.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aRoomOpensFromAMentionOnItsTopicWithTheMentionHighlighted() throws Exception {
        HomeActivity home = home();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Entering from a mention sets the room up three times instead of four, hence the smaller
        // expected count.
        ChatroomActivity room = enter(home, R.id.mention_recycler_view, "bob mentions you", 3);

        assertEquals("Welcome", subtitle(room));
        assertEquals(Arrays.asList("Hello everyone", "Hi @alice, the plan is at https://example.com/plan", "Thanks bob"), messages(room));
        View mentioned = shown(comments(room), position(room, "Hi @alice, the plan is at https://example.com/plan"));
        // The mentioned comment's row gets the highlight colour as its background.
        assertEquals(room.getResources().getColor(R.color.green_peldavik_2),
                ((ColorDrawable) mentioned.findViewById(R.id.rlParent).getBackground()).getColor());
    }

    @Test
    public void switchingTopicShowsThatTopicsComments() throws Exception {
        final ChatroomActivity room = openGeneral();
        // Planning is shown at first, so picking Welcome is a real switch.
        pickTopic(room, "Welcome");

        waitFor(room, "Hello everyone", true);
        assertEquals(Arrays.asList("Hello everyone", "Hi @alice, the plan is at https://example.com/plan", "Thanks bob"), messages(room));
        assertEquals("Welcome", subtitle(room));
    }

    @Test
    public void aRowReusedBetweenOwnAndOthersCommentsKeepsOnlyItsSidesPlacing() throws Exception {
        final ChatroomActivity room = openGeneral();
        pickTopic(room, "Welcome");
        waitFor(room, "Hello everyone", true);
        ListView list = comments(room);
        // getView is called directly on the wrapped adapter so a row can be handed back as the
        // convertView, as the list does when it recycles rows.
        Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // In the Welcome topic the first comment is the signed-in user's own and the second is the
        // other user's.
        int own = messages(room).indexOf("Hello everyone"), bobs = messages(room).indexOf("Hi @alice, the plan is at https://example.com/plan");

        // The other user's comment is drawn into a row first made for an own comment; the
        // right-aligning rule must be cleared, and a rule value of 0 means it is unset.
        View row = adapter.getView(bobs, adapter.getView(own, null, list), list);
        assertEquals(0, ((RelativeLayout.LayoutParams) row.findViewById(R.id.relativeLayout1).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        // Reused back for an own comment, the row must lose the RIGHT_OF rule set for the other
        // side.
        row = adapter.getView(own, row, list);
        assertEquals(0, ((RelativeLayout.LayoutParams) row.findViewById(R.id.relativeLayout1).getLayoutParams()).getRules()[RelativeLayout.RIGHT_OF]);
    }

    @Test
    public void earlierCommentsLoadOnDemand() throws Exception {
        int planning = topicId("Planning");
        // Twenty-five notes are added to the one comment already in Planning, making twenty-six.
        for (int i = 1; i <= 25; i++) {
            bob.postComment("note " + i, planning, "seed-" + i);
        }
        final ChatroomActivity room = openGeneral();
        // a page: the latest twenty
        assertEquals(20, messages(room).size());
        // Of the twenty-six, the latest twenty are note 6 to note 25, so note 6 comes first.
        assertEquals("note 6", messages(room).get(0));

        // Registered only after the room has opened, so it counts paging events alone.
        final List<TopicLoadMoreCommentsSucceeded> loads = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<TopicLoadMoreCommentsSucceeded>() {
            @Override
            public void handleEvent(TopicLoadMoreCommentsSucceeded event) {
                loads.add(event);
            }
        });
        // For position 0 a HeaderViewListAdapter returns the header's own view, so clicking it
        // clicks the header in the list.
        View loadMore = ((HeaderViewListAdapter) comments(room).getAdapter()).getView(0, null, comments(room));
        assertTrue(holds(loadMore, "Press to load earlier messages.."));
        loadMore.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.size() == 1;
            }
        });
        assertEquals(26, messages(room).size());
        // The second page brings the remaining six, the first comment and notes 1 to 5, ahead of
        // the rest.
        assertEquals(Arrays.asList("The draft is ready", "note 1"), messages(room).subList(0, 2));
        // After a page that brings comments, the header stays visible.
        assertEquals(View.VISIBLE, loadMore.getVisibility());

        // nothing earlier is left: the header goes
        loadMore.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.size() == 2;
            }
        });
        // The second request brings nothing, so the count stays at twenty-six.
        assertEquals(26, messages(room).size());
        assertEquals(View.GONE, loadMore.getVisibility());
    }

    @Test
    public void earlierCommentsAskedForAsTheRoomIsLeftAreLetGo() throws Exception {
        ChatroomActivity room = openGeneral();
        final List<TopicLoadMoreCommentsSucceeded> loads = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<TopicLoadMoreCommentsSucceeded>() {
            @Override
            public void handleEvent(TopicLoadMoreCommentsSucceeded event) {
                loads.add(event);
            }
        });
        ((HeaderViewListAdapter) comments(room).getAdapter()).getView(0, null, comments(room)).performClick();
        // leaving the room deselects it before the request's event comes round
        app.getSignedInUser().deselectRoomAndTopic();
        // The test asserts only that the paging event still reaches subscribers after the room is
        // deselected; it makes no check on the list.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.size() == 1;
            }
        });
    }

    @Test
    public void aPostedCommentShowsAtOnceAndIsAcknowledgedAndAnEmptyOneIsNotSent() throws Exception {
        final ChatroomActivity room = openGeneral();
        EditText box = (EditText) room.findViewById(R.id.editTextPutComment);

        // Text made only of spaces counts as empty, so nothing is added and the list keeps its one
        // comment.
        box.setText("   ");
        room.findViewById(R.id.btSend).performClick();
        assertEquals(1, messages(room).size());

        // the server's reply to the post is held until its echo has come on the real-time channel
        final CountDownLatch echoed = new CountDownLatch(1);
        // Added to the app's HTTP client, so it wraps every request that client sends from then
        // on.
        app.getHttpClient().interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The request goes to the server first, so the comment is stored before the
                // response is held back.
                Response response = chain.proceed(chain.request());
                // Only posts made off the main thread wait, so requests sent on the main thread go
                // straight through.
                if (chain.request().urlString().endsWith("/postcomment") && Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        // The wait gives up after ten seconds, after which the reply is let
                        // through anyway.
                        echoed.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return response;
            }
        });
        final List<CommentPostingReceived> replies = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<CommentPostingReceived>() {
            @Override
            public void handleEvent(CommentPostingReceived event) {
                replies.add(event);
            }
        });
        box.setText("On my way");
        room.findViewById(R.id.btSend).performClick();
        // The comment is in the list right after the click, before any reply could come back.
        final Comment pending = (Comment) comments(room).getItemAtPosition(position(room, "On my way"));
        assertTrue(pending.isSent());
        // The input box is cleared as soon as the comment is sent.
        assertEquals("", box.getText().toString());

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reply is still held here, so the comment can become posted only through the
                // real-time echo.
                return pending.isPosted();
            }
        });
        // Releases the held reply once the echo has marked the comment posted, so the reply
        // arrives second.
        echoed.countDown();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return replies.size() == 1;
            }
        });
        // the later reply leaves it posted: one check, and a later comment of bob's comes after it
        bob.postComment("Right behind you", topicId("Planning"), "u-behind");
        waitFor(room, "Right behind you", true);
        assertEquals(Arrays.asList("The draft is ready", "On my way", "Right behind you"), messages(room));
        ImageView status = (ImageView) shown(comments(room), position(room, "On my way")).findViewById(R.id.status);
        // Reads the resource the status icon was created from.
        assertEquals(R.drawable.icon_check_single, shadowOf(status.getDrawable()).getCreatedFromResId());
        // The server holds the same three comments in the same order as the screen.
        assertEquals(Arrays.asList("The draft is ready", "On my way", "Right behind you"), messagesOnServer(topicId("Planning")));
    }

    @Test
    public void anotherUsersCommentTopicAndDeletionAppearLive() throws Exception {
        final ChatroomActivity room = openGeneral();
        int planning = topicId("Planning");

        bob.postComment("Live from bob", planning, "u-live");
        // The second client's comment shows up without any refresh from the UI.
        waitFor(room, "Live from bob", true);

        bob.createTopic(generalId(), "Launch", "");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return topics(room).contains("Launch");
            }
        });

        // The server lists the topic oldest first, so index 1 is the comment just posted.
        bob.deleteComment(onServer(planning).get(1).id);
        waitFor(room, "Live from bob", false);
        assertEquals(Arrays.asList("The draft is ready"), messages(room));
    }

    @Test
    public void typingAtOffersTheParticipantsAndTheChosenOneIsMentioned() throws Exception {
        final ChatroomActivity room = openGeneral();
        final MultiAutoCompleteTextView box = (MultiAutoCompleteTextView) room.findViewById(R.id.editTextPutComment);
        // as on a device, the room's window is visible and has the focus (the suggestions show only then)
        ViewRootImpl window = room.getWindow().getDecorView().getViewRootImpl();
        // Makes the window visible and focused by hand, through the view root.
        window.dispatchAppVisibility(true);
        window.windowFocusChanged(true);
        box.requestFocus();
        // typed at the end of the box, as the keyboard does
        box.append("thanks @b");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Filtering runs asynchronously; this waits until exactly one participant matches
                // the typed fragment.
                return box.getAdapter().getCount() == 1;
            }
        });
        assertEquals("bob", ((Participant) box.getAdapter().getItem(0)).userName);

        assertTrue(box.isPopupShowing());
        box.setListSelection(0);
        // Completion puts the full user name after the at sign, followed by a space.
        box.performCompletion();
        assertEquals("thanks @bob ", box.getText().toString());
        room.findViewById(R.id.btSend).performClick();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the server until a mention of the other user with this text exists; the
                // stored text has no trailing space.
                for (MentionContent mention : bob.getMentionedComments(1).result) {
                    if (mention.comment.equals("thanks @bob")) return true;
                }
                return false;
            }
        });
    }

    /** Starts the multi-choice mode on the first comment as a long press does, then taps the others. */
    private static ActionMode select(ChatroomActivity room, String first, String... others) throws Exception {
        ListView list = comments(room);
        // Checking an item puts the list into its multi-choice mode, as a long press would.
        list.setItemChecked(position(room, first), true);
        for (String other : others) {
            int position = position(room, other);
            // Each further tap on a shown row toggles that comment's selection.
            list.performItemClick(shown(list, position), position, position);
        }
        // AbsListView offers no public getter for the running action mode, so its private field is
        // read by reflection.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(list);
    }

    @Test
    public void severalSelectedCommentsCanBeCopied() throws Exception {
        ChatroomActivity room = openGeneral();
        pickTopic(room, "Welcome");
        waitFor(room, "Hello everyone", true);

        ActionMode mode = select(room, "Hello everyone", "Thanks bob");
        // The action mode's title gives the count of selected comments.
        assertEquals("2 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.copyMultipleSelection, 0);

        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copied message is followed by a newline, the last one included.
        assertEquals("Hello everyone\nThanks bob\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message(s) copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalSelectedCommentsCanBeDeleted() throws Exception {
        final ChatroomActivity room = openGeneral();
        pickTopic(room, "Welcome");
        waitFor(room, "Hello everyone", true);

        select(room, "Hello everyone", "Thanks bob").getMenu().performIdentifierAction(R.id.deleteMultipleSelection, 0);
        // Deleting asks for confirmation first, and the positive button confirms it.
        answerDialog(room, null, R.id.peldavik_dialog_positive_button);

        waitFor(room, "Hello everyone", false);
        waitFor(room, "Thanks bob", false);
        assertEquals(Arrays.asList("Hi @alice, the plan is at https://example.com/plan"), messages(room));
        // Only the other user's comment is left, on screen and on the server.
        assertEquals(messages(room), messagesOnServer(topicId("Welcome")));
    }

    @Test
    public void anotherUsersCommentCannotBeDeleted() throws Exception {
        ChatroomActivity room = openGeneral();

        // The one comment in Planning belongs to the other user, so the server refuses to delete
        // it.
        select(room, "The draft is ready").getMenu().performIdentifierAction(R.id.deleteMultipleSelection, 0);
        answerDialog(room, null, R.id.peldavik_dialog_positive_button);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Comment deletion failed!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failure the comment is still shown.
        assertEquals(Arrays.asList("The draft is ready"), messages(room));
    }

    @Test
    public void aTopicCanBeCreatedButNotWithABlankTitleAndDeleted() throws Exception {
        final ChatroomActivity room = openGeneral();
        // Opens the drawer, where the button that adds topics is.
        room.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        room.findViewById(R.id.parent_add_topic).performClick();
        answerDialog(room, "", R.id.peldavik_dialog_positive_button);
        assertEquals("can't be blank", ShadowToast.getTextOfLatestToast());
        // The blank title is turned away, so the room keeps its two topics.
        assertEquals(2, bob.listTopics(generalId()).result.size());

        room.findViewById(R.id.parent_add_topic).performClick();
        answerDialog(room, "Launch", R.id.peldavik_dialog_positive_button);
        // the list learns of the topic in real time, apart from the answer that brings the toast
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return topics(room).contains("Launch") && "Launch is ready!".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The new topic comes after the two that exist already.
        assertEquals(Arrays.asList("Welcome", "Planning", "Launch"), topics(room));
        assertTrue(topicId("Launch") > 0);

        // Position 2 is the third row, the new topic; a long press there asks whether to delete
        // it.
        shown((ListView) room.findViewById(R.id.lvSlideMenu), 2).performLongClick();
        answerDialog(room, null, R.id.peldavik_dialog_positive_button);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !topics(room).contains("Launch");
            }
        });
        // After the deletion the room is back to its two topics.
        assertEquals(2, bob.listTopics(generalId()).result.size());
    }

    private void setConnected(boolean connected) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the manager knows of is set to the same state, so nothing reports a link
        // that stays up.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
        // The broadcast is limited to the app's package, so its receivers learn of the change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        // Idling delivers the broadcast before the caller reads the screen.
        idle();
    }

    @Test
    public void whileTheConnectionIsDownTheRoomSaysSo() throws Exception {
        ChatroomActivity room = openGeneral();
        View toolbar = room.findViewById(R.id.tool_bar);

        setConnected(false);
        assertEquals("Connecting...", subtitle(room));
        // While offline the toolbar turns grey.
        assertEquals(Color.GRAY, ((ColorDrawable) toolbar.getBackground()).getColor());

        // back online, the home screen's rooms load again, from the phone and the server
        final List<UserRoomsLoadSucceeded> reloads = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<UserRoomsLoadSucceeded>() {
            @Override
            public void handleEvent(UserRoomsLoadSucceeded event) {
                reloads.add(event);
            }
        });
        setConnected(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reloads.size() == 2;
            }
        });
        assertEquals("Planning", subtitle(room));
        // Back online, the subtitle and the toolbar colour are as they were before the connection
        // dropped.
        assertEquals(Color.parseColor("#009688"), ((ColorDrawable) toolbar.getBackground()).getColor());
    }
}
