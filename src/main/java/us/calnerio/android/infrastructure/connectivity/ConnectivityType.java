package us.calnerio.android.infrastructure.connectivity;

/**
 * Enumeration for Network Connectivity types.<br/>
 */
public enum ConnectivityType {
    /**
     * Kinds of network a connection can use.
     */
    WIFI,
    MOBILE_DATA
}
