/*
 * Shows the signed-in user's rooms in a list and routes the user from there: tapping a room either
 * hands its id back to the calling activity as a result or, in share mode, opens a topic picker
 * and forwards the shared text or image. onCreate initializes the application, builds the toolbar
 * and list around the user's room list, and may open a join dialog. onStart registers event
 * subscribers and connectivity listeners on application-wide publishers and records each in a
 * local list, so onStop can unregister exactly those. Every event handler moves to the UI thread
 * to refresh the adapter, switch progress indicators or show a toast. The static joinMode and
 * shareMode flags steer one-shot behaviour and are cleared once used, while menu dialogs call the
 * user object to join, create or unfollow rooms.
 */
package com.peldavik.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavik.R;
import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.app.PeldavikInitializer;
import com.peldavik.android.ui.UICodes;
import com.peldavik.android.ui.dialog.OnPeldavikDialogClickedListener;
import com.peldavik.android.ui.dialog.PeldavikDialog;
import com.peldavik.android.ui.dialog.PeldavikDialogFactory;
import com.peldavik.android.ui.dialog.TopicListDialog;
import com.peldavik.android.ui.utils.SoftKeyboardUtils;
import com.peldavik.android.ui.viewadapter.RoomListAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Room;
import us.calnerio.model.RoomCandidate;
import us.calnerio.model.User;
import us.calnerio.model.event.active.RoomAndTopicChanged;
import us.calnerio.model.event.active.RoomCreationFailed;
import us.calnerio.model.event.active.RoomCreationSucceeded;
import us.calnerio.model.event.active.TopicMarkingAsReadSucceeded;
import us.calnerio.model.event.active.UserDeselectedRoomAndTopic;
import us.calnerio.model.event.active.UserJoinRoomFailed;
import us.calnerio.model.event.active.UserJoinRoomRequested;
import us.calnerio.model.event.active.UserJoinRoomSucceeded;
import us.calnerio.model.event.active.UserRoomsLoadFailed;
import us.calnerio.model.event.active.UserRoomsLoadRequested;
import us.calnerio.model.event.active.UserRoomsLoadSucceeded;
import us.calnerio.model.event.passive.CommentPosted;
import us.calnerio.model.event.passive.RoomJoined;
import us.calnerio.model.event.passive.RoomLeft;
import us.calnerio.model.event.passive.TopicMarkedAsRead;
import us.calnerio.model.event.passive.UserBeingCalled;

/**
 * getProgressBar() from the ProgressBarActivity base class supplies the top progress bar that the
 * room-load handlers show and hide.
 */
public class RoomListActivity extends ProgressBarActivity  {
    private static final String TAG = RoomListActivity.class.getSimpleName();

    private RoomListAdapter roomListAdapter;
    private ProgressDialog progressDialogRoomList;

    private User user;
    /**
     * Set to true when a room load fails or the network drops. onStart and onNetworkConnected each
     * check it, call user.loadRooms() once and clear it, so a missed load is retried on the next
     * start or reconnection.
     */
    private boolean needsToReload = false;

    /**
     * Iterating a CopyOnWriteArrayList works on a snapshot, so the loop in removeEventSubscribers,
     * which onStop runs on a separate thread, does not throw ConcurrentModificationException if
     * the list changes during the loop.
     */
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<EventSubscriber<?>>();
    /**
     * Keeps every listener handed to the connectivity publisher so
     * removeConnectivityStateListeners can remove exactly those; a CopyOnWriteArrayList for the
     * same reason as subscribers.
     */
    private final List<ConnectivityStateListener> listeners = new CopyOnWriteArrayList<ConnectivityStateListener>();

    /**
     * Static and public, so the flags belong to the class rather than to one screen. joinToRoom
     * reads joinMode, the item-click handler reads shareMode, and each resets its flag to false
     * after use so the behaviour happens once.
     */
    public static boolean joinMode = false;
    public static boolean shareMode = false;

    private ListView roomListView;

    /**
     * Set to 2 by the load-request handler and lowered by one on each load success or failure. The
     * top bar is hidden only when the count reaches 0. Example: request sets 2, first success
     * gives 1 and the bar stays, a second success or failure gives 0 and the bar is hidden.
     */
    private int loadingCount;

    private ProgressBar progressBarOnTop;
    private PeldavikDialogFactory dialogFactory;

    /**
     * Filled from the launching intent when a room is tapped in share mode. A null imageToShare
     * makes the topic callback open ChatroomActivity instead of ShareConfirmationActivity.
     */
    private String textToShare = "";
    private String imageToShare = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roomlist);

        PeldavikApplication app = (PeldavikApplication) getApplication();
        // On unmet requirements or a failed initialization the screen finishes and the method
        // returns here, before user, the views or the join dialog are set up, so Android neither
        // starts nor resumes it.
        PeldavikInitializer.InitializationStatus status = app.getInitializer().initialize();
        if (status == PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET
                || status == PeldavikInitializer.InitializationStatus.INITIALIZATION_FAILED) {
            finish();
            return;
        }

        // The list from user.getRooms() is passed to the adapter here, and onStart passes
        // user.getRooms() to the event handlers, which check its size after each load.
        user = app.getSignedInUser();

        setupView(user.getRooms());

        // Does nothing unless joinMode was set before the activity was launched.
        joinToRoom();

        // The ShortcutBadger library clears the unread-count badge on the launcher icon whenever
        // this screen is created.
        ShortcutBadger.with(getApplicationContext()).remove();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribers and listeners are added on every start and removed on every stop, so
        // handlers act on this screen only between those two calls.
        setupEventSubscribers(user.getRooms());
        setupConnectivityStateListeners();

        // A load that failed, or a disconnect, while the screen was stopped left needsToReload
        // set. Reloading here and clearing the flag retries exactly once.
        if (needsToReload) {
            user.loadRooms();
            needsToReload = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering runs on a new thread, so onStop returns without waiting for the
        // publishers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                removeEventSubscribers();
                removeConnectivityStateListeners();
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws rows in case room data changed while paused. Without an active network the
        // action bar turns gray, and only onNetworkConnected sets its colour back.
        roomListAdapter.notifyDataSetChanged();
        if (!isInternetAvailable()) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_on_room_list_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings sends RESULT_GO_TO_SETTING to the caller and closes this screen. Add opens the
        // join-or-create choice. Both cases then fall through to the base class.
        switch (id) {
            case R.id.add:
                joinRoomOptionDialog();
                break;
            case R.id.settings:
                setResult(UICodes.RoomListResultCode.RESULT_GO_TO_SETTING.value);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupView(final List<Room> rooms) {
        // The bar starts hidden and indeterminate. The UserRoomsLoadRequested handler makes it
        // visible.
        progressBarOnTop = getProgressBar();
        progressBarOnTop.setIndeterminate(true);
        progressBarOnTop.setVisibility(View.GONE);

        // One ProgressDialog is shared by the load and join handlers. Each checks isShowing()
        // before show() or dismiss(), so the dialog is never shown twice or dismissed while
        // hidden.
        progressDialogRoomList = new ProgressDialog(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        TextView toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        toolbarTitle.setText(Html.fromHtml("Rooms"));
        toolbarTitle.setTextSize(22);
        toolbarSubtitle.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() may return null, so the display options are set only when a bar
        // exists. Title display is turned off because the toolbar's own title and subtitle views
        // carry the text.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_peldavik);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        dialogFactory = new PeldavikDialogFactory();

        roomListView = (ListView)findViewById(R.id.listViewRoomList);
        roomListAdapter = new RoomListAdapter(this, R.layout.roomlist_item, rooms);
        roomListView.setAdapter(roomListAdapter);
        roomListView.setTextFilterEnabled(true);
        // Long press reads the room straight from the rooms list passed in, not from the adapter,
        // and opens the unfollow confirmation. Returning true consumes the press, so the click
        // listener does not fire as well.
        roomListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final String room_name = rooms.get(position).getName();
                final int room_id = rooms.get(position).id;

                unfollowRoomDialog(room_name, room_id);
                return true;
            }
        });
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped room is taken from the adapter by position.
                final Room selected = (Room) roomListAdapter.getItem(position);
                // In share mode the extras are read at tap time and a TopicListDialog for this
                // room is shown. Picking a topic clears shareMode, selects the topic on the user
                // and starts the next activity with roomId, topicId and both share strings.
                if (shareMode) {
                    textToShare = getIntent().getStringExtra("text_to_share");
                    imageToShare = getIntent().getStringExtra("image_to_share");
                    TopicListDialog dialog = new TopicListDialog(selected.id, textToShare,
                            imageToShare, new TopicListDialog.OnTopicSelected() {
                        @Override
                        public void onTopicSelected(int topicId) {
                            // Clearing the flag before launching means later taps on this list go
                            // back to returning a room to the caller.
                            shareMode = false;
                            user.selectTopic(topicId);
                            Intent i;
                            if (imageToShare != null) {
                                i = new Intent(RoomListActivity.this, ShareConfirmationActivity.class);
                            } else {
                                i = new Intent(RoomListActivity.this, ChatroomActivity.class);
                            }
                            i.putExtra("roomId", selected.id);
                            i.putExtra("topicId", topicId);
                            i.putExtra("textToShare", textToShare);
                            i.putExtra("imageToShare", imageToShare);
                            startActivity(i);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "choose_topic");
                } else {
                    // Outside share mode the room id goes back as RESULT_GO_TO_ROOM with a roomId
                    // extra, and finish() closes the list so the caller can act on it.
                    Intent i = new Intent();
                    i.putExtra("roomId", selected.id);
                    setResult(UICodes.RoomListResultCode.RESULT_GO_TO_ROOM.value, i);
                    finish();
                }
            }
        });
    }

    /**
     * Opens the join dialog prefilled with the intent's room_code extra, then clears the static
     * joinMode so later launches do not open it again.
     */
    private void joinToRoom() {
        if (joinMode) {
            String roomCode = getIntent().getStringExtra("room_code");
            joinRoomDialog(roomCode);
            joinMode = false;
        }
    }

    /**
     * Each handler touches views or the adapter, so its work is posted through runOnUiThread,
     * which also runs the code at once if the caller is already on the UI thread. The rooms
     * parameter is captured by the load-success handler for its size check.
     */
    private void setupEventSubscribers(final List<Room> rooms) {
        addEventSubscriber(new EventSubscriber<RoomJoined>() {
            @Override
            public void handleEvent(final RoomJoined event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                        // The joined room's name comes from the event, so the toast does not
                        // depend on list order.
                        String info = String.format("Joined room '%s'", event.room.getName());
                        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<RoomLeft>() {
            @Override
            public void handleEvent(final RoomLeft event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The event carries only the room name, which is used in the toast before
                        // the list is redrawn.
                        String info = String.format("Room '%s' unfollowed", event.roomName);
                        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
                        roomListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // The events below change unread state, selection or activity without changing room
        // membership, so they only redraw the rows.
        addEventSubscriber(new EventSubscriber<CommentPosted>() {
            @Override
            public void handleEvent(final CommentPosted event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<RoomCreationSucceeded>() {
            @Override
            public void handleEvent(final RoomCreationSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), "Your room is created.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<RoomCreationFailed>() {
            @Override
            public void handleEvent(final RoomCreationFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Unable to create room right now. " +
                                "Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<TopicMarkedAsRead>() {
            @Override
            public void handleEvent(final TopicMarkedAsRead event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<TopicMarkingAsReadSucceeded>() {
            @Override
            public void handleEvent(final TopicMarkingAsReadSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // The counter is reset to 2 on every request, and the bar is made visible only if it was
        // hidden, so repeated requests do not restart it.
        addEventSubscriber(new EventSubscriber<UserRoomsLoadRequested>() {
            @Override
            public void handleEvent(final UserRoomsLoadRequested event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingCount = 2;
                        if (progressBarOnTop.getVisibility() == View.GONE) {

                            progressBarOnTop.setVisibility(View.VISIBLE);
                            progressBarOnTop.setIndeterminate(true);
                        }
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserRoomsLoadSucceeded>() {
            @Override
            public void handleEvent(final UserRoomsLoadSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Each success lowers the pending count. The bar check at the end of this
                        // runnable uses the new value.
                        loadingCount--;

                        roomListAdapter.notifyDataSetChanged();
                        // An empty list after a load shows a "Please wait" dialog that a Handler
                        // on the main looper dismisses 5000 ms later if still showing. A non-empty
                        // list closes any open dialog at once.
                        if (rooms.size() == 0) {
                            if (!progressDialogRoomList.isShowing()) {
                                progressDialogRoomList.setMessage("Please wait ..");
                                progressDialogRoomList.show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialogRoomList.isShowing()) {
                                            progressDialogRoomList.dismiss();
                                        }
                                    }
                                }, 5000);
                            }
                        } else if (rooms.size() > 0) {
                            if (progressDialogRoomList.isShowing()) {
                                progressDialogRoomList.dismiss();
                            }
                        }

                        // The bar is hidden only when no pending count is left, so one of two
                        // results keeps it visible.
                        if (progressBarOnTop.getVisibility() == View.VISIBLE && loadingCount == 0) {
                            progressBarOnTop.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserRoomsLoadFailed>() {
            @Override
            public void handleEvent(final UserRoomsLoadFailed event) {
                // Set on the publisher's calling thread, before the UI work, so the next onStart
                // or reconnection retries the load even if the runnable has not run yet.
                needsToReload = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingCount--;

                        Toast.makeText(getApplicationContext(), "Could not connect to Peldavik server",
                                Toast.LENGTH_SHORT).show();

                        // A failed load closes the wait dialog immediately instead of leaving it
                        // for the 5-second timer.
                        if (progressDialogRoomList.isShowing()) {
                            progressDialogRoomList.dismiss();
                        }

                        if (progressBarOnTop.getVisibility() == View.VISIBLE && loadingCount == 0) {
                            progressBarOnTop.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserBeingCalled>() {
            @Override
            public void handleEvent(final UserBeingCalled event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserDeselectedRoomAndTopic>() {
            @Override
            public void handleEvent(final UserDeselectedRoomAndTopic event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<RoomAndTopicChanged>() {
            @Override
            public void handleEvent(final RoomAndTopicChanged event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // A join request shows the shared dialog. The success and failure handlers below both
        // dismiss it.
        addEventSubscriber(new EventSubscriber<UserJoinRoomRequested>() {
            @Override
            public void handleEvent(final UserJoinRoomRequested event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!progressDialogRoomList.isShowing()) {
                            progressDialogRoomList.setMessage("Please wait...");
                            progressDialogRoomList.show();
                        }
                    }
                });

            }
        });

        addEventSubscriber(new EventSubscriber<UserJoinRoomSucceeded>() {
            @Override
            public void handleEvent(final UserJoinRoomSucceeded event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        roomListAdapter.notifyDataSetChanged();
                        if (progressDialogRoomList.isShowing())
                            progressDialogRoomList.dismiss();
                        // The success toast names the room from the event.
                        String info = String.format("Successfully joined room '%s'", event.room.getName());
                        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        addEventSubscriber(new EventSubscriber<UserJoinRoomFailed>() {
            @Override
            public void handleEvent(final UserJoinRoomFailed event) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialogRoomList.isShowing())
                            progressDialogRoomList.dismiss();
                        Toast.makeText(getApplicationContext(), "Failed to join a room", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    /**
     * On disconnect the action bar turns gray with a "Connecting..." subtitle and a reload is
     * marked. On connect a marked reload runs once, the bar gets its normal colour back and the
     * subtitle is cleared.
     */
    private void setupConnectivityStateListeners() {
        addConnectivityStateListener(new ConnectivityStateListener() {
            @Override
            public void onNetworkDisconnected() {
                needsToReload = true;
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.GRAY));
                getSupportActionBar().setSubtitle("Connecting...");
            }

            @Override
            public void onNetworkConnected() {
                if (needsToReload) {
                    user.loadRooms();
                    needsToReload = false;
                }
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#009688"));
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
                getSupportActionBar().setSubtitle(null);
            }
        });
    }

    /**
     * Returns true whenever getActiveNetworkInfo() returns any NetworkInfo object and false only
     * when it returns null. The object's connected state is not checked.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo != null)
            return true;
        else
            return false;
    }

    /**
     * Each subscriber is registered with the application's publisher and remembered locally.
     * removeEventSubscribers undoes every registration made here.
     */
    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        PeldavikApplication app = (PeldavikApplication) getApplication();
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    /**
     * Unregisters each tracked subscriber and stops tracking it, so one that a quick onStart adds
     * meanwhile stays tracked.
     */
    private void removeEventSubscribers() {
        PeldavikApplication app = (PeldavikApplication) getApplication();
        EventPublisher ep = app.getEventPublisher();
        for (EventSubscriber<?> subscriber : subscribers) {
            ep.unregisterSubsriber(subscriber);
            subscribers.remove(subscriber);
        }
    }

    /**
     * Same pattern as addEventSubscriber, for the application's connectivity publisher.
     */
    private void addConnectivityStateListener(ConnectivityStateListener listener) {
        PeldavikApplication app = (PeldavikApplication) getApplication();
        app.getConnectivityStatePublisher().addListener(listener);
        listeners.add(listener);
    }

    /**
     * Removes every tracked listener and stops tracking it, as removeEventSubscribers does.
     */
    private void removeConnectivityStateListeners() {
        PeldavikApplication app = (PeldavikApplication) getApplication();
        for (ConnectivityStateListener listener : listeners) {
            app.getConnectivityStatePublisher().removeListener(listener);
            listeners.remove(listener);
        }
    }

    /**
     * Empty prefill. A positive click passes the typed text to user.joinRoom. Both buttons hide
     * the soft keyboard, which is shown right after the dialog appears so the user can type a
     * code.
     */
    private void createJoinRoomDialog() {
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_JOIN, "");
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                user.joinRoom(result);
                SoftKeyboardUtils.hideSoftKeyboard(RoomListActivity.this);
            }

            @Override
            public void onClickedNegativeButton() {
                SoftKeyboardUtils.hideSoftKeyboard(RoomListActivity.this);
            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
        SoftKeyboardUtils.showSoftKeyboard(getApplicationContext());
    }

    private void createRoomDialog() {
        // The company id comes from private shared preferences and defaults to 1
        // when missing. It is paired with the entered name in a RoomCandidate for user.createRoom.
        SharedPreferences sharedPreferences = getSharedPreferences("PeldavikPreferences", Context.MODE_PRIVATE);

        final String company_id = String.valueOf(sharedPreferences.getInt("company_id", 1));
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_CREATE, null);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                user.createRoom(new RoomCandidate(result, company_id));
                SoftKeyboardUtils.hideSoftKeyboard(RoomListActivity.this);
            }

            @Override
            public void onClickedNegativeButton() {
                SoftKeyboardUtils.hideSoftKeyboard(RoomListActivity.this);
            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
        SoftKeyboardUtils.showSoftKeyboard(getApplicationContext());
    }

    /**
     * Confirming calls user.unfollowRoom with the captured id. The negative button does nothing
     * and the list stays as it is.
     */
    private void unfollowRoomDialog(String roomName, final int roomId) {
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_UNFOLLOW, roomName);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                user.unfollowRoom(roomId);
            }

            @Override
            public void onClickedNegativeButton() {

            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }

    /**
     * Prefilled with link. The positive button passes link itself, not the dialog's result string,
     * to user.joinRoom, so an edit in the dialog does not change the joined code.
     */
    private void joinRoomDialog(final String link) {
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_JOIN, link);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                user.joinRoom(link);
            }

            @Override
            public void onClickedNegativeButton() {

            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }

    /**
     * The result string from the choice dialog decides whether the join-code dialog or the
     * create-room dialog opens next. The negative button closes it without action.
     */
    private void joinRoomOptionDialog() {
        PeldavikDialog dialog = dialogFactory.getDialog(PeldavikDialogFactory.TYPE_ROOM_CREATION, null);
        dialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                // "1" selects joining an existing room; anything else creates a new one
                if (result.equals("1")) {
                    createJoinRoomDialog();
                } else {
                    createRoomDialog();
                }
            }

            @Override
            public void onClickedNegativeButton() {

            }
        });
        dialog.showPeldavikDialog(getSupportFragmentManager());
    }
}
