/*
 * Connects the shared event handling to a Pusher client. start opens the connection and reports
 * state changes to the registered callbacks. Each listen call subscribes a channel with its
 * category's event names and routes received events back to the matching dispatcher. Two sets
 * prevent subscribing a channel twice: a name enters the pending set when a subscription is
 * requested and the subscribed set when Pusher confirms it. A connection error empties both sets
 * so the same channels can be requested again, and all set updates are synchronized on this
 * object.
 */
package us.calnerio.android.infrastructure.eventlistener;

import com.pusher.client.Pusher;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.User;

public class PusherListener extends AbstractListener {
	
	private static final String TAG = PusherListener.class.getSimpleName();
		
	private final Pusher pusherClient;
	
	/**
	 * Written from the client's connection thread and read by callers, hence atomic.
	 */
	private final AtomicBoolean isConnected;
	
	private final AtomicBoolean isConnectionListenerBound;
	
	private final Set<String> subscribedChannelNames;
	private final Set<String> toSubsribeChannelNames;
	
	public PusherListener(Pusher pusherClient,
			User user, 
			EventPublisher eventPublisher, 
			Executor executor) 
	{
		super(user, eventPublisher, executor);
		isConnected = new AtomicBoolean(false);
		isConnectionListenerBound = new AtomicBoolean(false);
		this.pusherClient = pusherClient;
		subscribedChannelNames = new ConcurrentSkipListSet<String>();
		toSubsribeChannelNames = new ConcurrentSkipListSet<String>();

	}

	@Override
	public void start() {
		// The connection listener is bound on the first start only; later starts (a supervisor's,
		// a restart after stop) reconnect with it, so each state change reaches the callbacks once.
		if (isConnectionListenerBound.getAndSet(true)) {
			pusherClient.connect();
			return;
		}
		pusherClient.connect(new ConnectionEventListener() {
			@Override
			public void onConnectionStateChange(ConnectionStateChange change) {
				if (change.getCurrentState() == ConnectionState.CONNECTED) {
					isConnected.set(true);
					for (ConnectionCallback callback : getConnectionCallbacks()) {
						callback.onConnected();
					}
				} else if (change.getCurrentState() == ConnectionState.DISCONNECTED 
						&& change.getPreviousState() == ConnectionState.CONNECTED) {
					
					// Only a change whose previous state is CONNECTED counts as a disconnect.
					// Reaching DISCONNECTED from any other state fires no callback and leaves the
					// flag unchanged.
					isConnected.set(false);
					for (ConnectionCallback callback : getConnectionCallbacks()) {
						callback.onDisconnected();
					}
				}
			}
			
			@Override
			public void onError(String message, String code, Exception e) {
				// Uses the same monitor as the listen methods, so clearing cannot interleave with
				// a precondition check. Afterwards every channel name passes the precondition
				// again.
				synchronized (PusherListener.this) {
					subscribedChannelNames.clear();
					toSubsribeChannelNames.clear();
				}
			}
		}, ConnectionState.ALL);

	}

	@Override
	public void stop() {
		pusherClient.disconnect();
	}

	@Override
	public boolean isConnected() {
		return isConnected.get();
	}
	
	@Override
	public void listenRoomEvent(final String channelName) {
		synchronized (this) {
			// The check also reserves the name, so repeated or concurrent calls for one channel
			// subscribe it at most once until an error clears the sets.
			if (subscriptionPreconditionIsSatisfiedFor(channelName)) {
				subscribeRoomChannel(channelName);
			}
		}
	}
	
	@Override
	public void listenUserEvent(final String channelName) {
		synchronized (this) {
			if (subscriptionPreconditionIsSatisfiedFor(channelName)) {
				subscribeUserChannel(channelName);
			}
		}
	}

	@Override
	public void listenTokenEvent(final String channelName) {
		synchronized (this) {
			if (subscriptionPreconditionIsSatisfiedFor(channelName)) {
				subscribeTokenChannel(channelName);
			}
		}
	}
	
	private void subscribeRoomChannel(final String channelName) {
		// The bound event names are exactly the keys of ROOM_EVENTS, so events outside that table
		// never reach processRoomEvent.
		String[] roomEventsNames = ROOM_EVENTS.keySet().toArray(new String[ROOM_EVENTS.size()]);
		// An IllegalArgumentException from subscribe is ignored; the name then stays pending and
		// later requests for it are refused.
		try {
			pusherClient.subscribe(channelName, new ChannelEventListener() {
						@Override
						public void onEvent(String channel, String event, String data) {
							processRoomEvent(channel, event, data);
						}
						
						@Override
						public void onSubscriptionSucceeded(String channel) {
							adjustSubscriptionPostconditionFor(channel);
						}
					}, roomEventsNames);
		} catch (IllegalArgumentException e) {
		}
	}
	
	private void subscribeUserChannel(final String channelName) {
		String[] userEventsNames = USER_EVENTS.keySet().toArray(new String[USER_EVENTS.size()]);
		try {
			pusherClient.subscribe(channelName, new ChannelEventListener() {
						@Override
						public void onEvent(String channel, String event, String data) {
							// User and token channels drop the channel name because their
							// dispatchers don't take it.
							processUserEvent(event, data);
						}
						
						@Override
						public void onSubscriptionSucceeded(String channel) {
							adjustSubscriptionPostconditionFor(channel);
						}
					}, userEventsNames);
		} catch (IllegalArgumentException e) {
		}
	}
	
	private void subscribeTokenChannel(final String channelName) {
		String[] tokenEventsNames = TOKEN_EVENTS.keySet().toArray(new String[TOKEN_EVENTS.size()]);
		try {
			pusherClient.subscribe(channelName, new ChannelEventListener() {
						@Override
						public void onEvent(String channel, String event, String data) {
							processTokenEvent(event, data);
						}
						
						@Override
						public void onSubscriptionSucceeded(String channel) {
							adjustSubscriptionPostconditionFor(channel);
						}
					}, tokenEventsNames);
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * The precondition for subscription to an event-specific channel.
	 * @param channelName
	 * @return true when the specific channel doesn't exist and isn't just about to be subscribed,
	 * false otherwise.
	 */
	private boolean subscriptionPreconditionIsSatisfiedFor(String channelName) {
		boolean isSatisfied = false;
		synchronized (this) {
			if (!subscribedChannelNames.contains(channelName)
					&& !toSubsribeChannelNames.contains(channelName)) 
			{
				// The name stays in the pending set even after the subscription succeeds; only
				// onError removes it.
				toSubsribeChannelNames.add(channelName);
				isSatisfied = true;
			}
		}
		return isSatisfied;
	}
	
	private void adjustSubscriptionPostconditionFor(String channel) {
		synchronized (this) {
			// Called on Pusher's thread when the server confirms the subscription.
			subscribedChannelNames.add(channel);
		}
	}

}
