/*
 * Passes connectivity changes on to registered listeners and drops repeats. The first report of
 * either state is always published. After that, a report goes out only when it differs from the
 * last published state, which is tracked in two atomic flags.
 */
package us.calnerio.android.infrastructure.connectivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal class that publishes the connectivity status
 */
public class ConnectivityStatePublisher {

	private enum ConnectionStatus {
		CONNECTED,
		DISCONNECTED;
	}

	private AtomicBoolean firstTime = new AtomicBoolean(true);
	private AtomicBoolean currentStateIsConnected = new AtomicBoolean();

	private final List<ConnectivityStateListener> listeners = new ArrayList<ConnectivityStateListener>();


	public void addListener(ConnectivityStateListener newListener) {
		listeners.add(newListener);
	}

	public void removeListener(ConnectivityStateListener existingListener) {
		listeners.remove(existingListener);
	}


	public void publishNetworkConnected() {

		if (shouldPublish(ConnectionStatus.CONNECTED)) {

			// Listeners are called in registration order on the publishing thread.
			for (ConnectivityStateListener listener : listeners) {
				listener.onNetworkConnected();
			}

		}

	}

	public void publishNetworkDisconnected() {

		if (shouldPublish(ConnectionStatus.DISCONNECTED)) {

			for (ConnectivityStateListener listener : listeners) {
				listener.onNetworkDisconnected();
			}

		}

	}

	private boolean shouldPublish(ConnectionStatus connectionStatus) {

		boolean shouldPublish = false;
		boolean isConnected = (connectionStatus == ConnectionStatus.CONNECTED);

		// compareAndSet succeeds only when the stored state is the opposite. So the reports
		// connected, connected, disconnected publish the first one, skip the second and publish
		// the third.
		if (firstTime.compareAndSet(true, false)) {
			currentStateIsConnected.set(isConnected);
			shouldPublish = true;
		}
		else if (currentStateIsConnected.compareAndSet(!isConnected, isConnected)) {
			shouldPublish = true;
		}

		return shouldPublish;
	}

}
