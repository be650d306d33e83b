/*
 * Turns domain events about the signed-in user's rooms, and network up/down changes, into calls on
 * a RoomView. The constructor registers every event subscriber and one connectivity listener with
 * the application's publishers and also records each one locally, so destroyView can unregister
 * exactly those instances; until destroyView runs, the view keeps receiving callbacks. Room loads
 * are started through the user model, and the visible list is only rebuilt in the
 * UserRoomsLoadSucceeded handler. That handler filters rooms by a company id read from the
 * SharedPreferences given to putSharedPreferencesData, so that call must come before the first
 * successful load.
 */
package com.peldavik.android.ui.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.view.RoomView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Room;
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

public class RoomPresenterImpl implements RoomPresenter {

    private final String TAG = "RoomPresenterImpl";

    private final RoomView roomView;

    private final PeldavikApplication app;

    /**
     * Local record of every subscriber registered with the application's event publisher, used by
     * removeEventSubscribers to unregister the same objects; the copy-on-write list iterates over
     * a snapshot, so that loop is not disturbed by additions made while it runs.
     */
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<>();

    /**
     * Mirrors the listeners added to the connectivity state publisher so destroyView can remove
     * exactly these and no others.
     */
    private final List<ConnectivityStateListener> listeners = new ArrayList<>();

    /**
     * Set when the network drops and cleared after the next reconnect triggers a reload, so rooms
     * are reloaded once per outage rather than on every connect event.
     */
    private boolean needsToReload;

    private int loadingCount = 0;

    /**
     * Null until putSharedPreferencesData supplies it; the UserRoomsLoadSucceeded handler needs it
     * to read the selected company id.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Captured once in the constructor; a later change of the application's signed-in user is not
     * seen by this presenter.
     */
    private User user;

    /**
     * Registration happens during construction, so events can reach the view from this point on,
     * including before putSharedPreferencesData has been called.
     */
    public RoomPresenterImpl(RoomView roomView, PeldavikApplication app) {
        this.user = app.getSignedInUser();
        this.app = app;
        this.roomView = roomView;
        setupEventSubscribers(user.getRooms());
        setupConnectivityStateListeners();
    }

    @Override
    public void setActiveCompanyId(int selectedActiveCompanyId) {
        user.setActiveCompanyId(selectedActiveCompanyId);
    }

    @Override
    public void loadRooms() {
        // Returns nothing itself; the list shown on the view is only replaced in the
        // UserRoomsLoadSucceeded handler below.
        user.loadRooms();
    }

    @Override
    public void putSharedPreferencesData(SharedPreferences pref) {
        sharedPreferences = pref;
    }

    @Override
    public void onClickRoom(Room room) {
        roomView.gotoChatRoom(room.id);
    }

    @Override
    public void onClickTopicAndShareSomething(Room room, String textToShare, String imageToShare) {
        roomView.showTopicsDialog(room.id, textToShare, imageToShare);
    }

    @Override
    public void onLongClickRoom(Room room) {
        // not implemented yet
    }

    @Override
    public void selectTopicToShare(int topicId) {
        user.selectTopic(topicId);
    }

    @Override
    public void createRoom() {
        // not implemented yet
    }

    @Override
    public void deleteRoom() {
        // not implemented yet
    }

    @Override
    public void destroyView() {
        // Each removal clears its own list afterwards, so a second destroyView call unregisters
        // nothing more.
        removeEventSubscribers();
        removeConnectivityStateListeners();
    }

    // This for setting up subscriber to listen what event happen
    private void setupEventSubscribers(List<Room> rooms) {
        //When event RoomJoined is happened call function roomJoined
        addEventSubscriber(new EventSubscriber<RoomJoined>() {
            @Override
            public void handleEvent(RoomJoined event) {
                roomView.roomJoined();
                Log.d(TAG, "room joined");
                // Reloads the list after joining so the joined room can appear; the refreshed
                // rooms reach the view only through the load-success handler.
                user.loadRooms();
            }
        });

        //When event RoomLeft is happened call function roomLeft
        addEventSubscriber(new EventSubscriber<RoomLeft>() {
            @Override
            public void handleEvent(RoomLeft event) {
                roomView.roomLeft();
                Log.d(TAG, "room left");
            }
        });

        //When event CommentPosted is happened reload the rooms
        addEventSubscriber(new EventSubscriber<CommentPosted>() {
            @Override
            public void handleEvent(CommentPosted event) {
                Log.d(TAG, "comment posted");
                // Reloads the whole room list on every posted comment instead of updating a single
                // room.
                user.loadRooms();
            }
        });

        //When event RoomCreationSucceeded is happened call function roomCreated
        addEventSubscriber(new EventSubscriber<RoomCreationSucceeded>() {
            @Override
            public void handleEvent(RoomCreationSucceeded event) {
                roomView.roomCreated();
                Log.d(TAG, "room created");
                user.loadRooms();
            }
        });

        //When event RoomCreationFailed is happened call function roomCreationFailed
        addEventSubscriber(new EventSubscriber<RoomCreationFailed>() {
            @Override
            public void handleEvent(RoomCreationFailed event) {
                roomView.roomCreationFailed();
            }
        });

        //When event TopicMarkedAsRead is happened call function updateRooms
        addEventSubscriber(new EventSubscriber<TopicMarkedAsRead>() {
            @Override
            public void handleEvent(TopicMarkedAsRead event) {
                roomView.updateRooms();
            }
        });

        //When event TopicMarkingAsReadSucceeded is happened call function updateRooms
        addEventSubscriber(new EventSubscriber<TopicMarkingAsReadSucceeded>() {
            @Override
            public void handleEvent(TopicMarkingAsReadSucceeded event) {
                roomView.updateRooms();
            }
        });

        addEventSubscriber(new EventSubscriber<UserRoomsLoadRequested>() {
            @Override
            public void handleEvent(UserRoomsLoadRequested event) {
                loadingCount = 2;
            }
        });

        addEventSubscriber(new EventSubscriber<UserRoomsLoadSucceeded>() {
            @Override
            public void handleEvent(UserRoomsLoadSucceeded event) {
                loadingCount--;

                // The loading indicator is hidden before filtering, so it disappears even when no
                // room matches the company.
                roomView.hideRefreshLoading();

                //Get company Id from shared preferences
                int companyId = sharedPreferences.getInt("company_id", 1);
                // Example: rooms with company ids 1, 3 and 1 and a stored id of 1 give a two-room
                // list, kept in the user's original order.
                List<Room> roomsInSpecificCompany = new ArrayList<Room>();

                // If the user's room list changes during the loop, the exception ends it early and
                // the rooms collected so far are still handed to the view as a partial list.
                try {
                    for (Room room : user.getRooms()) {
                        if (room.getCompanyId() == companyId) {
                            Log.d(TAG, "UserRoomsLoadSucceeded new message: " + room.getAttribute("sender") + " on " + room.getName() + " message: " + room.getAttribute("lastCommentMessage"));
                            roomsInSpecificCompany.add(room);
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
                roomView.setRooms(roomsInSpecificCompany);

                roomView.updateRooms();
            }
        });

        addEventSubscriber(new EventSubscriber<UserRoomsLoadFailed>() {
            @Override
            public void handleEvent(UserRoomsLoadFailed event) {
                // Every load failure shows the same fixed message; nothing from the event is used.
                roomView.showSnackbar("Network Failure");
            }
        });

        addEventSubscriber(new EventSubscriber<UserBeingCalled>() {
            @Override
            public void handleEvent(UserBeingCalled event) {
                roomView.updateRooms();
            }
        });

        addEventSubscriber(new EventSubscriber<UserDeselectedRoomAndTopic>() {
            @Override
            public void handleEvent(UserDeselectedRoomAndTopic event) {
                roomView.updateRooms();
            }
        });

        addEventSubscriber(new EventSubscriber<RoomAndTopicChanged>() {
            @Override
            public void handleEvent(RoomAndTopicChanged event) {
                roomView.updateRooms();
            }
        });

        addEventSubscriber(new EventSubscriber<UserJoinRoomRequested>() {
            @Override
            public void handleEvent(UserJoinRoomRequested event) {
                // The indicator shown here is hidden again by both the join success and join
                // failure handlers below.
                roomView.showRefreshLoading();
            }
        });

        addEventSubscriber(new EventSubscriber<UserJoinRoomSucceeded>() {
            @Override
            public void handleEvent(UserJoinRoomSucceeded event) {
                roomView.hideRefreshLoading();
                roomView.updateRooms();
                // The room name comes from the event itself, not from the user's room list.
                roomView.showSnackbar(String.format("Successfully joined room '%s'", event.room.getName()));
            }
        });

        addEventSubscriber(new EventSubscriber<UserJoinRoomFailed>() {
            @Override
            public void handleEvent(UserJoinRoomFailed event) {
                roomView.hideRefreshLoading();
            }
        });
    }

    // This for set up listener of event network state change(connected/disconnected)
    private void setupConnectivityStateListeners() {
        addConnectivityStateListener(new ConnectivityStateListener() {
            @Override
            public void onNetworkDisconnected() {
                // Records that a reload is owed once the connection returns.
                needsToReload = true;
                roomView.disconnected();
            }

            @Override
            public void onNetworkConnected() {
                // A connect event with no disconnect seen since the last reload only notifies the
                // view, so loadRooms runs at most once per outage.
                if (needsToReload) {
                    loadRooms();
                    needsToReload = false;
                }
                roomView.connected();
            }
        });
    }


    public boolean isInternetAvailable() {
        // Looked up through the application context on every call.
        ConnectivityManager connMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // The result depends only on whether getActiveNetworkInfo returns an entry.
        if (networkInfo != null) { // an active network exists
            return true;
        } else {
            return false;
        }
    }

    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        // Registers with the shared publisher first, then keeps the reference so
        // removeEventSubscribers can hand the same instance back.
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    private void removeEventSubscribers() {
        EventPublisher ep = app.getEventPublisher();
        for (EventSubscriber<?> subscriber : subscribers) {
            ep.unregisterSubsriber(subscriber);
        }
        // After clearing, nothing is tracked; subscribers are only set up from the constructor, so
        // listening again needs a new presenter.
        subscribers.clear();
    }

    private void addConnectivityStateListener(ConnectivityStateListener listener) {
        app.getConnectivityStatePublisher().addListener(listener);
        listeners.add(listener);
    }

    private void removeConnectivityStateListeners() {
        for (ConnectivityStateListener listener : listeners) {
            app.getConnectivityStatePublisher().removeListener(listener);
        }
        listeners.clear();
    }

}
