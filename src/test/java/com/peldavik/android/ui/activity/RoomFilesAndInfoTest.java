/*
 * Robolectric tests of the chat room and the screens it opens, run against the test server as
 * alice, with bob's and carol's clients acting from outside the app. Most tests begin in openRoom,
 * which starts the app, taps a room's row on HomeActivity, routes HomeActivity's result through
 * the kept RoutingActivity into ChatroomActivity and waits for the room and topic loads to settle.
 * Files reach the server either through the attachment panel, file picker and share confirmation,
 * or through postFile, which uploads as bob over HTTP and posts a file comment. Failures are
 * provoked by pointing the stored base_url at a port with no server, and outcomes are read both
 * from views and from the server.
 */
package com.peldavik.android.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavik.R;
import com.peldavik.android.app.AppHarness;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.model.Comment;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Participant;
import us.calnerio.model.ParticipantsLoadSucceeded;
import us.calnerio.model.Room;
import us.calnerio.model.RoomContent;
import us.calnerio.model.TopicFile;
import us.calnerio.model.event.active.TopicFileLoadProgressed;
import us.calnerio.model.event.active.TopicFileUploadProgressed;
import us.calnerio.model.event.active.UserLoadTopicFilesFailed;
import us.calnerio.model.event.active.UserRoomLoadSucceeded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat room's files and pictures, its files and links lists, room info, room picture,
 * invitation, share link and leaving, each from the app's start as alice.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomFilesAndInfoTest extends AppHarness {

    /**
     * RoutingActivity started by openRoom; routeResult hands it the results of the chat room and
     * home screens to reach the next activity.
     */
    private RoutingActivity routing;

    /** Signs in as alice, starts the app, opens the room by tapping its row on the rooms tab and waits for its four loads and its topic's two. */
    private ChatroomActivity openRoom(final String name) throws Exception {
        // Only alice is signed into the app; other users act through client().
        signIn("alice@example.com", "alice123");
        routing = startApp(new Intent(Intent.ACTION_MAIN));
        HomeActivity home = next(routing, HomeActivity.class);
        final RecyclerView rooms = (RecyclerView) home.findViewById(R.id.rooms_recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(rooms, name) != null;
            }
        });
        // Both collectors start before the tap, so no load the chat room triggers is missed.
        final List<UserRoomLoadSucceeded> loads = roomLoads();
        final TopicLoads topicLoads = topicLoads();
        View row = row(rooms, name);
        long now = SystemClock.uptimeMillis();
        // A down and an up 1 px inside the row's corner, 10 ms apart, make a click; getX and getY
        // are relative to the list, as the dispatched event's coordinates are.
        rooms.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getX() + 1, row.getY() + 1, 0));
        rooms.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, row.getX() + 1, row.getY() + 1, 0));
        // The tap ends the home screen with a result; routing turns it into the chat room.
        ChatroomActivity room = routeResult(routing, home, ChatroomActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.size() == 4 && topicLoads.done();
            }
        });
        return room;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The first attached row whose name view matches; null when no attached row shows the
            // name.
            if (((TextView) child.findViewById(R.id.tvName)).getText().toString().equals(name)) return child;
        }
        return null;
    }

    /** The texts the rows of a list show in the view of this id. */
    private static List<String> texts(ViewGroup list, int id) throws Exception {
        // Idles first so pending layout and posted updates are reflected; rows missing the view or
        // with it hidden are skipped.
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(id);
            if (text != null && text.isShown()) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    /** The dialog the activity shows. */
    private static Dialog dialog(FragmentActivity activity) throws Exception {
        // The Dialog of the fragment that peldavikDialog finds for the activity.
        return peldavikDialog(activity).getDialog();
    }

    /** Presses the positive button of the dialog the activity shows. */
    private static void confirm(FragmentActivity activity) throws Exception {
        dialog(activity).findViewById(R.id.peldavik_dialog_positive_button).performClick();
        // Idles so work the button posted runs before the test checks its effect.
        idle();
    }

    private PeldavikClient client(String email, String password) throws Exception {
        // Uses the app's configuration as it stands; each use here comes after openRoom or
        // launchAs.
        return PeldavikClient.connect(app.getConfiguration(), email, password, app.getHttpClient());
    }

    /** Bob uploads a file of 20000 bytes to the selected topic as the app does and posts it. */
    private void postFile(String name) throws Exception {
        PeldavikClient bob = client("bob@example.com", "bob12345");
        // The topic currently selected in alice's app, which the file goes to.
        int topicId = app.getSignedInUser().getSelected().getTopic().id;
        // A multipart form with bob's token and a file part of 20000 zero bytes with no media
        // type.
        RequestBody upload = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("token", bob.token)
                .addFormDataPart("file", name, RequestBody.create(null, new byte[20000])).build();
        // POSTs to the topic's upload endpoint and takes the stored file's address from
        // results.url of the JSON reply.
        String url = new JSONObject(app.getHttpClient().newCall(new Request.Builder().post(upload)
                .url(server.baseUrl() + "/api/v1/mobile/topic/" + topicId + "/upload").build()).execute().body().string())
                .getJSONObject("results").getString("url");
        // The comment wraps the address in [file] ... [/file], the form find() and the app read as
        // an attachment.
        bob.postComment("[file] " + url + " [/file]", topicId, "u-" + name);
    }

    private Room general() {
        // Looked up in the app's own model, not on the server; fails the test when alice has no
        // General room.
        for (Room room : app.getSignedInUser().getRooms()) {
            if (room.getName().equals("General")) return room;
        }
        throw new AssertionError("no General");
    }

    private File picture(String name) throws Exception {
        // A 40 by 30 PNG in the external cache; the room picture test later checks the shown
        // bitmap for this width of 40.
        File file = new File(app.getExternalCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Picks the file in the attachment panel's item and confirms it; answers the chat room that uploads it, once its room has loaded. */
    private ChatroomActivity attach(ChatroomActivity room, int item, File file) throws Exception {
        // The attachment menu item reveals the panel of attachment choices.
        room.onOptionsItemSelected(new RoboMenuItem(R.id.add_attachment));
        assertEquals(View.VISIBLE, room.findViewById(R.id.reveal_attachment_items).getVisibility());
        room.findViewById(item).performClick();
        // The pick asks for a permission first; granting it lets the chooser start.
        ShadowActivity.PermissionsRequest request = shadowOf(room).getLastRequestedPermission();
        room.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // Returns the file as the picker's result, which opens the share confirmation.
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShareConfirmationActivity confirmation = next(room, ShareConfirmationActivity.class);
        // Collected before send so the new chat room's loads are all counted.
        final List<UserRoomLoadSucceeded> loads = roomLoads();
        confirmation.findViewById(R.id.button_send).performClick();
        // Send finishes the confirmation and starts a new chat room, which the caller uses from
        // then on.
        assertTrue(confirmation.isFinishing());
        ChatroomActivity started = next(confirmation, ChatroomActivity.class);
        // the new chat room loads its room four times again; its topic is already selected
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.size() == 4;
            }
        });
        return started;
    }

    /** Waits for the list of comments to show the posted attachment of this name. */
    private static Comment attachment(ChatroomActivity room, final String name) throws Exception {
        final ListView comments = (ListView) room.findViewById(R.id.CommentListView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls until the comment list holds the posted attachment.
                return find(comments, name) != null;
            }
        });
        return find(comments, name);
    }

    private static Comment find(ListView comments, String name) {
        // an attachment's message is "[file] <url ending in /name> [/file]"
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            Object item = comments.getAdapter().getItem(i);
            // Only Comment items with a positive id count; the leading slash and trailing space
            // make "/notes.txt " match the file's own name at the end of the address, not a longer
            // name ending the same way.
            if (item instanceof Comment && ((Comment) item).getId() > 0 && ((Comment) item).getMessage().contains("/" + name + " ")) return (Comment) item;
        }
        return null;
    }

    @Test
    public void aPictureAndAFileArePostedAndShowInTheTopicAndItsFiles() throws Exception {
        // The storage permissions are granted to the app in advance.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatroomActivity room = openRoom("General");
        final List<Integer> progress = new ArrayList<>();
        // Records every upload percentage the app publishes.
        app.getEventPublisher().registerSubscriber(new EventSubscriber<TopicFileUploadProgressed>() {
            @Override
            public void handleEvent(TopicFileUploadProgressed event) {
                progress.add(event.percentage);
            }
        });
        File notes = new File(app.getExternalCacheDir(), "notes.txt");
        FileUtils.writeStringToFile(notes, "the notes");

        room = attach(room, R.id.lin_attach_picture, picture("photo.png"));
        attachment(room, "photo.png");
        room = attach(room, R.id.lin_attach_file, notes);
        attachment(room, "notes.txt");
        // At least one upload reported 100 percent; the message lists all values seen.
        assertTrue(progress.toString(), progress.contains(100));

        int topicId = app.getSignedInUser().getSelected().getTopic().id;
        List<String> names = new ArrayList<>();
        // The server lists both files in the order they were posted.
        for (TopicFile file : client("bob@example.com", "bob12345").listTopicFiles(topicId).result) {
            names.add(file.name);
        }
        assertEquals(Arrays.asList("photo.png", "notes.txt"), names);

        // The attachments menu item opens the files list, which loads from the server.
        room.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_attachments));
        final ListView files = (ListView) room.findViewById(R.id.listview_list_file);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits for the list to be shown with both file names visible.
                return files.getVisibility() == View.VISIBLE && texts(files, R.id.menu_label).size() == 2;
            }
        });
        assertEquals(Arrays.asList("photo.png", "notes.txt"), texts(files, R.id.menu_label));
    }

    @Test
    public void anAttachmentIsDownloadedWithProgressAndOpens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatroomActivity room = openRoom("General");
        final List<Integer> progress = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<TopicFileLoadProgressed>() {
            @Override
            public void handleEvent(TopicFileLoadProgressed event) {
                progress.add(event.percentage);
            }
        });
        // bob uploads a file as the app does and posts it
        postFile("report.pdf");

        Comment posted = attachment(room, "report.pdf");
        ListView comments = (ListView) room.findViewById(R.id.CommentListView);
        // The new attachment is the last item of the comment list.
        int position = comments.getCount() - 1;
        assertTrue(comments.getItemAtPosition(position) == posted);
        // The TopicFile the app keeps for this attachment, whose content is set once downloaded.
        final TopicFile file = app.getSignedInUser().getSelected().getTopic().getTopicFileFromAttachment(posted);
        // The row view is found by subtracting the first visible position from the adapter
        // position.
        comments.performItemClick(comments.getChildAt(position - comments.getFirstVisiblePosition()), position, 0);
        // The clicked row shows the download state while the file loads.
        assertEquals("downloading...", ((TextView) comments.getChildAt(position - comments.getFirstVisiblePosition()).findViewById(R.id.tvInfo)).getText().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.getContent() != null;
            }
        });
        assertTrue(progress.toString(), progress.contains(100));
        // The downloaded file has the 20000 bytes postFile uploaded.
        assertEquals(20000, file.getContent().length());

        // A second click on a downloaded file starts a view intent for it.
        comments.performItemClick(comments.getChildAt(position - comments.getFirstVisiblePosition()), position, 0);
        Intent view = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file.getContent()), view.getData());
        // The type follows from the .pdf name.
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void aFailedFilesLoadShowsTheListAgain() throws Exception {
        ChatroomActivity room = openRoom("General");
        final List<UserLoadTopicFilesFailed> failed = new ArrayList<>();
        app.getEventPublisher().registerSubscriber(new EventSubscriber<UserLoadTopicFilesFailed>() {
            @Override
            public void handleEvent(UserLoadTopicFilesFailed event) {
                failed.add(event);
            }
        });
        // Port 1 on localhost has no server, so the files request fails.
        app.getSharedPreferences("PeldavikConfiguration", 0).edit().putString("base_url", "http://localhost:1").commit();
        room.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_attachments));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !failed.isEmpty();
            }
        });
        // past the cross-fade
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the failure the list is shown again and the loading view hidden.
        assertEquals(View.VISIBLE, room.findViewById(R.id.listview_list_file).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.loading_file).getVisibility());
    }

    @Test
    public void aFilesRowReusedForAnotherFileDuringADownloadShowsNoneOfItsProgress() throws Exception {
        ChatroomActivity room = openRoom("General");
        postFile("first.pdf");
        postFile("second.pdf");
        room.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_attachments));
        final ListView files = (ListView) room.findViewById(R.id.listview_list_file);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return files.getAdapter().getCount() == 2;
            }
        });
        // A row built for position 0 with no view to reuse.
        View row = files.getAdapter().getView(0, null, files);
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.file_progress_bar);
        // Clicking the row starts the download of the first file.
        files.performItemClick(row, 0, 0);
        // scrolled: the row shows the second file while the first downloads
        files.getAdapter().getView(1, row, files);
        // The first file's TopicFile, polled until its content arrives.
        final TopicFile first = (TopicFile) files.getAdapter().getItem(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.getContent() != null;
            }
        });
        // The row now shows the second file, so the first file's progress must not have moved its
        // bar.
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void aChatRowReusedForAnotherFileDuringADownloadShowsNoneOfItsProgress() throws Exception {
        ChatroomActivity room = openRoom("General");
        postFile("first.pdf");
        postFile("second.pdf");
        Comment first = attachment(room, "first.pdf");
        Comment second = attachment(room, "second.pdf");
        ListView comments = (ListView) room.findViewById(R.id.CommentListView);
        List<Object> items = new ArrayList<>();
        // Copies the adapter's items to find the adapter position of each attachment.
        for (int i = 0; i < comments.getAdapter().getCount(); i++) items.add(comments.getAdapter().getItem(i));
        View row = comments.getAdapter().getView(items.indexOf(first), null, comments);
        // The progress bar of the row bound to the first attachment.
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressBar1);
        comments.performItemClick(row, items.indexOf(first), 0);
        // scrolled: the row shows the second file while the first downloads
        comments.getAdapter().getView(items.indexOf(second), row, comments);
        final TopicFile file = app.getSignedInUser().getSelected().getTopic().getTopicFileFromAttachment(first);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.getContent() != null;
            }
        });
        // Idles so any progress updates posted to the main thread have run before the bar is read.
        idle();
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void linksPostedInCommentsShowInTheLinksList() throws Exception {
        final ChatroomActivity room = openRoom("General");
        // the room opens on Planning, its last active topic: the topic menu goes to Welcome
        room.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The slide menu lists the room's topics.
        final ListView topics = (ListView) room.findViewById(R.id.lvSlideMenu);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits until both topics' titles are visible.
                return texts(topics, R.id.row_title).size() == 2;
            }
        });
        int welcome = texts(topics, R.id.row_title).indexOf("Welcome");
        // Started before the click so only the loads for Welcome are counted.
        final TopicLoads loads = topicLoads();
        topics.performItemClick(topics.getChildAt(welcome), welcome, 0);
        // both of Welcome's loads are in before the comment is sent: a later one would drop it
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loads.done() && app.getSignedInUser().getSelected().getTopic().title.equals("Welcome");
            }
        });
        ((EditText) room.findViewById(R.id.editTextPutComment)).setText("https://example.org/notes");
        // Sends the comment through the chat room's send button.
        room.findViewById(R.id.btSend).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Comment comment : app.getSignedInUser().getSelected().getTopic().comments_()) {
                    // A positive id shows the comment has come back from the server.
                    if (comment.getMessage().equals("https://example.org/notes") && comment.getId() > 0) return true;
                }
                return false;
            }
        });

        room.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_attachments));
        final ListView links = (ListView) room.findViewById(R.id.listview_list_link);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return texts(links, R.id.menu_label).size() == 2;
            }
        });
        // Compared as sets, since the order of links is not fixed; the first link is already in
        // General's comments.
        assertEquals(new HashSet<>(Arrays.asList("https://example.com/plan", "https://example.org/notes")), new HashSet<>(texts(links, R.id.menu_label)));
    }

    @Test
    public void roomInfoListsTheParticipantsAndThosePending() throws Exception {
        ChatroomActivity room = openRoom("Board");
        // Carol asks to join Board after alice has opened it.
        client("carol@example.org", "carol123").joinRoom("board");

        // The users action opens room info through routing.
        room.findViewById(R.id.lin_room_action_users).performClick();
        RoomInfoActivity info = routeResult(routing, room, RoomInfoActivity.class);
        final RecyclerView people = (RecyclerView) info.findViewById(R.id.participants_recycler_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return texts(people, R.id.room_info_email).size() == 2;
            }
        });
        // Alice is listed first and carol second, carol's tag marking her request as pending
        // approval.
        assertEquals(Arrays.asList("alice@example.com", "carol@example.org"), texts(people, R.id.room_info_email));
        assertEquals(Arrays.asList("Teams", "Pending Approval"), texts(people, R.id.room_info_tag));

        // closed, the screen stops listening for participants
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(info);
        // No subscriber to participant loads remains once room info is destroyed.
        assertEquals(0, subscribers(ParticipantsLoadSucceeded.class));
    }

    /** Signs in as alice and opens General's room info, as its chat room does, up to resumed. */
    private ActivityController<RoomInfoActivity> roomInfo() throws Exception {
        launchAs("alice@example.com", "alice123");
        // Stops at resume without setup's visible step; roomId names the room the screen loads.
        return Robolectric.buildActivity(RoomInfoActivity.class, new Intent().putExtra("roomId", general().id)).create().start().resume();
    }

    @Test
    public void roomInfoStartsTheEnterTransitionThatItPostpones() throws Exception {
        RoomInfoActivity info = roomInfo().get();
        // Reads the activity's private transition state by reflection; false means no enter
        // transition is left postponed.
        Field state = Activity.class.getDeclaredField("mActivityTransitionState");
        state.setAccessible(true);
        assertFalse((Boolean) field(state.get(info), "mIsEnterPostponed"));
    }

    @Test
    public void leavingRoomInfoWhileItLoadsClosesItsLoadingDialog() throws Exception {
        ActivityController<RoomInfoActivity> info = roomInfo();
        // The participant load is still running right after resume, with its dialog shown.
        assertTrue(info.get().progressDialog.isShowing());
        info.pause().stop().destroy();
        assertFalse(info.get().progressDialog.isShowing());
    }

    @Test
    public void aNewRoomPictureReachesTheServerAndShows() throws Exception {
        ChatroomActivity room = openRoom("General");
        room.findViewById(R.id.lin_room_action_users).performClick();
        RoomInfoActivity info = routeResult(routing, room, RoomInfoActivity.class);
        // Tapping the room picture opens the picture confirmation.
        info.findViewById(R.id.imageView_room_dp).performClick();
        ConfirmationRoomPicture confirmation = next(info, ConfirmationRoomPicture.class);
        Instrumentation lifecycle = InstrumentationRegistry.getInstrumentation();
        // Moves room info to stopped, as it is while covered, so the later restart runs its start
        // and resume again.
        lifecycle.callActivityOnPause(info);
        lifecycle.callActivityOnStop(info);

        confirmation.findViewById(R.id.button_choose).performClick();
        Intent picker = shadowOf(confirmation).getNextStartedActivityForResult().intent;
        // Returns the generated 40 by 30 picture as the picker's result.
        shadowOf(confirmation).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("room.png"))));
        confirmation.findViewById(R.id.button_confirm).performClick();
        // The confirmation finishes once the upload is through.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return confirmation.isFinishing();
            }
        });

        String avatar = null;
        // Reads General's avatar as the server lists it to bob.
        for (RoomContent content : client("bob@example.com", "bob12345").listRooms(1).result) {
            if (content.id == general().id) avatar = content.attributes.get("avatar");
        }
        // The avatar is a file on the test server; the message shows the value found.
        assertTrue(avatar, avatar.startsWith(server.baseUrl() + "/files/"));
        // The app's own model holds the same address.
        assertEquals(avatar, general().getAttribute("avatar"));

        // Brings room info back to the front, as when the confirmation closes.
        lifecycle.callActivityOnRestart(info);
        lifecycle.callActivityOnStart(info);
        lifecycle.callActivityOnResume(info);
        final ImageView picture = (ImageView) info.findViewById(R.id.imageView_room_dp);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Picasso hands its results to the main thread in batches, 200 ms apart
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // A bitmap 40 px wide can only be the new picture.
                return picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 40;
            }
        });
    }

    @Test
    public void anInvitedEmailBecomesAParticipant() throws Exception {
        // The contact screen needs the contacts permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ChatroomActivity room = openRoom("General");
        room.findViewById(R.id.lin_room_action_invite).performClick();
        ContactActivity contacts = next(room, ContactActivity.class);

        ((EditText) contacts.findViewById(R.id.editTextSearchContact)).setText("carol@example.org");
        contacts.findViewById(R.id.buttonInvite).performClick();
        // The invitation is sent only after its confirmation dialog.
        confirm(contacts);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The contact screen finishes once the invitation succeeds.
                return contacts.isFinishing();
            }
        });
        assertEquals("carol@example.org invited", ShadowToast.getTextOfLatestToast());

        List<String> members = new ArrayList<>();
        for (Participant participant : client("bob@example.com", "bob12345").listParticipants(general().id).result.participants) {
            // Carol must be listed as a member, not merely pending.
            if (participant.status == Participant.Status.MEMBER) members.add(participant.userEmail);
        }
        assertTrue(members.toString(), members.contains("carol@example.org"));
    }

    @Test
    public void anInvalidOrFailedInvitationKeepsTheScreenWithAMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ChatroomActivity room = openRoom("General");
        room.findViewById(R.id.lin_room_action_invite).performClick();
        ContactActivity contacts = next(room, ContactActivity.class);
        EditText email = (EditText) contacts.findViewById(R.id.editTextSearchContact);

        // A text without an @ sign is refused before any request.
        email.setText("carol at example.org");
        contacts.findViewById(R.id.buttonInvite).performClick();
        confirm(contacts);
        assertEquals("Please enter a valid e-mail", ShadowToast.getTextOfLatestToast());

        // Kept to restore the working server address afterwards.
        String baseUrl = app.getConfiguration().getConfiguration("base_url");
        // With no server on port 1 the invitation request fails.
        app.getSharedPreferences("PeldavikConfiguration", 0).edit().putString("base_url", "http://localhost:1").commit();
        email.setText("carol@example.org");
        contacts.findViewById(R.id.buttonInvite).performClick();
        confirm(contacts);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Failed to invite".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The screen stays open for another attempt.
        assertFalse(contacts.isFinishing());
        // Restores the address so bob's client below reaches the server.
        app.getSharedPreferences("PeldavikConfiguration", 0).edit().putString("base_url", baseUrl).commit();
        // General still has its two participants: neither attempt added carol.
        assertEquals(2, client("bob@example.com", "bob12345").listParticipants(general().id).result.participants.size());
    }

    @Test
    public void thePickerNeedsTheStoragePermissionAndAnEmptyOrUnresolvablePickSendsNothing() throws Exception {
        ChatroomActivity room = openRoom("General");
        // Without the storage permission the file pick asks for it first.
        room.findViewById(R.id.lin_attach_file).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(room).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission request shows as a started activity; taking it here leaves the queue
        // empty for the next checks.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(room).getNextStartedActivity().getAction());
        // A denied permission starts nothing.
        room.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(room).getNextStartedActivity());

        // Granted, the same request opens the chooser.
        room.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // A cancelled pick does nothing.
        shadowOf(room).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // An OK result without data gives the error toast and starts nothing.
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Sorry, something went wrong", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(room).getNextStartedActivity());
        // a content address whose file path no provider gives
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.files/document/7")));
        assertNull(shadowOf(room).getNextStartedActivity());
    }

    @Test
    public void theShareActionSendsTheRoomsSecretLink() throws Exception {
        ChatroomActivity room = openRoom("General");
        room.findViewById(R.id.lin_room_action_share).performClick();
        // The share dialog shows the room's secret code.
        assertEquals("general", ((TextView) dialog(room).findViewById(R.id.peldavik_dialog_secret_link)).getText().toString());
        confirm(room);
        Intent sent = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The sent text ends with the room's join link on the test server.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.baseUrl() + "/e/general"));
    }

    @Test
    public void leavingRemovesTheRoomFromTheList() throws Exception {
        ChatroomActivity room = openRoom("General");
        int general = general().id;
        room.findViewById(R.id.lin_room_action_leave).performClick();
        // Confirming the leave ends the chat room with a result that routing turns into the home
        // screen.
        confirm(room);
        HomeActivity home = routeResult(routing, room, HomeActivity.class);
        final RecyclerView rooms = (RecyclerView) home.findViewById(R.id.rooms_recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until Board shows and General is gone from the list.
                return row(rooms, "Board") != null && row(rooms, "General") == null;
            }
        });
        for (RoomContent content : client("alice@example.com", "alice123").listRooms(1).result) {
            // The server no longer lists General among alice's rooms.
            assertFalse(content.id == general);
        }
    }
}
