/*
 * Contract for a realtime event listener: start and stop a connection, subscribe to room, user and
 * token channels, map room channels to ids, and report connection changes through callbacks.
 */
package us.calnerio.android.infrastructure.eventlistener;

public interface PeldavikListener {
	
	public interface ConnectionCallback {
		void onConnected();
		void onDisconnected();
	}
	
	void start();
	
	void stop();
	
	boolean isConnected();
	
	void addRoomMapping(String roomChannelCode, int roomId);
	
	void listenRoomEvent(String channelName);
	
	void listenUserEvent(String channelName);
	
	void listenTokenEvent(String channelName);
	
	void registerConnectionCallback(ConnectionCallback callback);
	
	void unregisterConnectionCallback(ConnectionCallback callback);
}
