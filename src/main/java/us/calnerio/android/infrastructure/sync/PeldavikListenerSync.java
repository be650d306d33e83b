/*
 * Wires the event listener to the signed-in user's rooms and to network state. setUp maps every
 * known room's channelCode to its room id at once. It then subscribes handlers that start
 * listening on user, token and room channels when rooms load, and on a single room when one is
 * created or joined. A network connection starts the listener. tearDown removes both the event
 * subscribers and the connectivity listener.
 */
package us.calnerio.android.infrastructure.sync;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.android.infrastructure.connectivity.ConnectivityStateListener;
import us.calnerio.android.infrastructure.connectivity.ConnectivityStatePublisher;
import us.calnerio.android.infrastructure.eventlistener.PeldavikListener;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Room;
import us.calnerio.model.User;
import us.calnerio.model.event.active.RoomCreationSucceeded;
import us.calnerio.model.event.active.UserRoomsLoadSucceeded;
import us.calnerio.model.event.passive.RoomJoined;

public class PeldavikListenerSync {
	
	private final static String TAG = PeldavikListenerSync.class.getSimpleName();
	private final PeldavikListener peldavikListener;
	private final User user;
	private final String userEmail;
	private final String userToken;
	private final EventPublisher eventPublisher;
	private final ConnectivityStatePublisher connectivityStatePublisher;
	private final List<EventSubscriber<?>> eventSubscribers;
	private final List<ConnectivityStateListener> connectivityStateListeners;
	
	public PeldavikListenerSync(PeldavikListener peldavikListener,
							  User user,
							  String userEmail,
							  String userToken,
							  EventPublisher eventPublisher,
							  ConnectivityStatePublisher connectivityStatePublisher) {
		this.peldavikListener = peldavikListener;
		this.user = user;
		this.userEmail = userEmail;
		this.userToken = userToken;
		this.eventPublisher = eventPublisher;
		this.connectivityStatePublisher = connectivityStatePublisher;
		this.eventSubscribers = new ArrayList<EventSubscriber<?>>();
		this.connectivityStateListeners = new ArrayList<ConnectivityStateListener>();
	}
	
	public void setUp() {
		// Runs over a copy of the rooms known at setUp and, unlike the handlers below, adds each
		// mapping without checking hasAttribute first.
		List<Room> rooms = new ArrayList<Room>(user.getRooms());
		for (Room room : rooms) {
			peldavikListener.addRoomMapping(room.getAttribute("channelCode"), room.id);
		}

		addEventSubscriber(new EventSubscriber<UserRoomsLoadSucceeded>() {
			@Override
			public void handleEvent(UserRoomsLoadSucceeded event) {
				// Each rooms-loaded event also re-listens to the user's email and token channels,
				// using the values fixed at construction.
				peldavikListener.listenUserEvent(userEmail);
				peldavikListener.listenTokenEvent(userToken);
				
				List<Room> rooms = new ArrayList<Room>(user.getRooms());
				for (Room room : rooms) {
					// Rooms without a channelCode get neither a mapping nor a listener.
					if (room.hasAttribute("channelCode")) {
						String channelCode = room.getAttribute("channelCode");
						peldavikListener.addRoomMapping(channelCode, room.id);
						peldavikListener.listenRoomEvent(channelCode);
					}
				}
			}
		});
		
		addEventSubscriber(new EventSubscriber<RoomCreationSucceeded>() {
			@Override
			public void handleEvent(RoomCreationSucceeded event) {
					// A newly created room is mapped and listened to at once instead of waiting
					// for the next rooms load.
					if (event.room.hasAttribute("channelCode")) {
						String channelCode = event.room.getAttribute("channelCode");
						peldavikListener.addRoomMapping(channelCode, event.room.id);
						peldavikListener.listenRoomEvent(channelCode);
					}
			}
		});
		
		addEventSubscriber(new EventSubscriber<RoomJoined>() {
			@Override
			public void handleEvent(RoomJoined event) {
				// Same handling as a created room: map the channelCode to the room id, then listen
				// on it.
				if (event.room.hasAttribute("channelCode")) {
					String channelCode = event.room.getAttribute("channelCode");
					peldavikListener.addRoomMapping(channelCode, event.room.id);
					peldavikListener.listenRoomEvent(channelCode);
				}
			}
		});



		addConnectivityStateListener(new ConnectivityStateListener() {
			@Override
			public void onNetworkConnected() {
				// Each network connection calls start on the listener.
				peldavikListener.start();
			}

			@Override
			public void onNetworkDisconnected() {

			}
		});
	}
	
	/**
	 * The lists are not emptied here; each publisher is handed back exactly what setUp gave it.
	 */
	public void tearDown() {
		for (EventSubscriber<?> eventSubscriber : eventSubscribers) {
			eventPublisher.unregisterSubsriber(eventSubscriber);
		}

		for (ConnectivityStateListener listener : connectivityStateListeners) {
			connectivityStatePublisher.removeListener(listener);
		}
	}
	
	private void addEventSubscriber(EventSubscriber<?> eventSubscriber) {
		eventSubscribers.add(eventSubscriber);
		eventPublisher.registerSubscriber(eventSubscriber);
	}

	private void addConnectivityStateListener(ConnectivityStateListener listener) {
		connectivityStateListeners.add(listener);
		connectivityStatePublisher.addListener(listener);
	}
}
