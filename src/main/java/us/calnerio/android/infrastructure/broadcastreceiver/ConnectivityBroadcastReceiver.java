/*
 * Runs on a connectivity broadcast: initializes the app, checks whether any network reports
 * CONNECTED, and tells the app's connectivity state publisher either connected or disconnected.
 * Nothing is published when initialization fails or its requirements are not met.
 */
package us.calnerio.android.infrastructure.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldavik.android.app.PeldavikApplication;
import com.peldavik.android.app.PeldavikInitializer;

/**
 * Class to broadcast receiver when network changes
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        PeldavikApplication peldavikApplication = (PeldavikApplication) context.getApplicationContext();
        PeldavikInitializer.InitializationStatus initializationStatus = peldavikApplication.getInitializer().initialize();
        // Only these two statuses stop processing; every other status falls through to the network
        // check.
        if (initializationStatus == PeldavikInitializer.InitializationStatus.INITIALIZATION_REQUIREMENTS_NOT_MET ||
                initializationStatus == PeldavikInitializer.InitializationStatus.INITIALIZATION_FAILED) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean activeNetworkIsConnected = isActiveNetworkConnected(connectivityManager);
        if (activeNetworkIsConnected) {
            peldavikApplication.getConnectivityStatePublisher().publishNetworkConnected();
        } else {
            peldavikApplication.getConnectivityStatePublisher().publishNetworkDisconnected();
        }
    }

    /**
     * Despite its name, this checks every network that getAllNetworkInfo reports, not just the
     * active one. It returns true as soon as any of them is CONNECTED, and false when the array is
     * null, empty, or has no connected entry.
     */
    private boolean isActiveNetworkConnected(ConnectivityManager connectivityManager) {
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        if (networkInfos != null) {
            for (int i = 0; i < networkInfos.length; ++i) {
                if (networkInfos[i].getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
                    if(networkInfos[i].getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
