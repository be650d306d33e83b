/*
 * Loads a room's participants for a RoomParticipantsView and runs a progress dialog around the
 * load. loadParticipants only asks the User to load, and three subscribers registered in the
 * constructor react to the outcome. The request event opens the dialog. Success takes the list
 * from the User, shows it and closes the dialog. Failure closes the dialog and shows a toast.
 * removeEventSubscriber unregisters all three once the view no longer needs updates.
 */
package com.peldavik.android.ui.presenter;

import android.util.Log;

import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.ui.view.CompanyListView;
import com.peldavik.android.ui.view.RoomParticipantsView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Participant;
import us.calnerio.model.ParticipantsLoadFailed;
import us.calnerio.model.ParticipantsLoadSucceeded;
import us.calnerio.model.User;
import us.calnerio.model.event.active.ParticipantsLoadRequested;

public class RoomParticipantsPresenterImpl implements RoomParticipantsPresenter {

    private final String TAG = RoomParticipantsPresenterImpl.class.getSimpleName();
    private PeldavikApplication app;
    private User user;
    private RoomParticipantsView roomParticipantsView;
    private CompanyListView companyListView;
    private final List<EventSubscriber<?>> subscribers = new CopyOnWriteArrayList<>();
    private final List<ConnectivityStateListener> listeners = new ArrayList<>();
    /**
     * Starts empty and is replaced wholesale by the User's list each time a load succeeds.
     */
    private List<Participant> participants = new ArrayList<Participant>();

    public RoomParticipantsPresenterImpl(PeldavikApplication app, RoomParticipantsView roomParticipantsView) {
        this.app = app;
        this.user = app.getSignedInUser();
        this.roomParticipantsView = roomParticipantsView;
        setupEventSubscribers();
    }

    private void setupEventSubscribers() {
        addEventSubscriber(new EventSubscriber<ParticipantsLoadRequested>() {
            @Override
            public void handleEvent(ParticipantsLoadRequested event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
                String titleProgressDialog = "Please Wait ...";
                // Either the success or the failure handler closes the dialog opened here.
                roomParticipantsView.showProgressDialog(titleProgressDialog);
            }
        });

        addEventSubscriber(new EventSubscriber<ParticipantsLoadSucceeded>() {
            @Override
            public void handleEvent(ParticipantsLoadSucceeded event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
                // The list comes from user.getRoomParticipants() when the event arrives, then the
                // dialog is closed after the view has it.
                participants = user.getRoomParticipants();
                roomParticipantsView.showParticipants(participants);
                roomParticipantsView.hideProgressDialog();
            }
        });

        addEventSubscriber(new EventSubscriber<ParticipantsLoadFailed>() {
            @Override
            public void handleEvent(ParticipantsLoadFailed event) {
                Log.d(TAG, "handleEvent() called with: event = [" + event + "]");
                String toastMessage = "Failed to Load ...";
                // The dialog is closed first, then the toast reports the failure.
                roomParticipantsView.hideProgressDialog();
                roomParticipantsView.showToast(toastMessage);
            }
        });
    }

    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        app.getEventPublisher().registerSubscriber(subscriber);
        subscribers.add(subscriber);
    }

    @Override
    public void removeEventSubscriber() {
        EventPublisher eventPublisher = app.getEventPublisher();
        for (EventSubscriber subscriber : subscribers) {
            eventPublisher.unregisterSubsriber(subscriber);
        }
        // Clearing after unregistering makes a repeated call a no-op.
        subscribers.clear();
    }

    @Override
    public void loadParticipants(int currentRoomId) {
        user.loadParticipants(currentRoomId);
    }
}
