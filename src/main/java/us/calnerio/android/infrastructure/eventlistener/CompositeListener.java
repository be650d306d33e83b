/*
 * Fans every listener operation out to a list of listeners in list order, so one object can drive
 * several listeners at once. The list is kept as given, not copied.
 */
package us.calnerio.android.infrastructure.eventlistener;

import java.util.List;

public class CompositeListener implements PeldavikListener {
	
	private final List<PeldavikListener> listeners;
	
	public CompositeListener(List<PeldavikListener> listeners) {
		this.listeners = listeners;
	}
	
	@Override
	public void start() {
		for (PeldavikListener listener : listeners) {
			listener.start();
		}
	}

	@Override
	public void stop() {
		for (PeldavikListener listener : listeners) {
			listener.stop();
		}
		
	}

	@Override
	public boolean isConnected() {
		// Reports connected only when every listener is. An empty list reports true, and after the
		// first false the remaining listeners are not asked.
		boolean result = true;
		for (PeldavikListener listener : listeners) {
			result = result && listener.isConnected();
		}
		return result;
	}

	@Override
	public void addRoomMapping(String roomCode, int roomId) {
		for (PeldavikListener listener : listeners) {
			listener.addRoomMapping(roomCode, roomId);
		}
	}
	
	@Override
	public void listenRoomEvent(String channelName) {
		for (PeldavikListener listener : listeners) {
			listener.listenRoomEvent(channelName);
		}
		
	}

	@Override
	public void listenUserEvent(String channelName) {
		for (PeldavikListener listener : listeners) {
			listener.listenUserEvent(channelName);
		}
		
	}

	@Override
	public void listenTokenEvent(String channelName) {
		for (PeldavikListener listener : listeners) {
			listener.listenTokenEvent(channelName);
		}
		
	}

	@Override
	public void registerConnectionCallback(ConnectionCallback callback) {
		// Each child receives the same callback instance, so that callback can hear one connection
		// change from each child.
		for (PeldavikListener listener : listeners) {
			listener.registerConnectionCallback(callback);
		}
		
	}

	@Override
	public void unregisterConnectionCallback(ConnectionCallback callback) {
		for (PeldavikListener listener : listeners) {
			listener.unregisterConnectionCallback(callback);
		}
		
	}

}
