package us.calnerio.android.infrastructure.connectivity;

/**
 * Listener for connectivity.
 */
public interface ConnectivityStateListener {

	/**
	 * The network is connected
	 */
	void onNetworkConnected();

	/**
	 * The network is disconnected
	 */
	void onNetworkDisconnected();
}
