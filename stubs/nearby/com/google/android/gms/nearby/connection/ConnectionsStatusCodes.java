/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.nearby.connection;

/**
 * Only four of Nearby Connections' status codes are defined here; others, such as
 * STATUS_ALREADY_ADVERTISING, are missing.
 */
public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003;
    public static final int STATUS_CONNECTION_REJECTED = 8004;
    public static final int STATUS_ENDPOINT_UNKNOWN = 8011;

    private ConnectionsStatusCodes() {}

    public static String name(int code) {
        switch (code) {
            case STATUS_OK: return "STATUS_OK";
            case STATUS_ALREADY_CONNECTED_TO_ENDPOINT: return "STATUS_ALREADY_CONNECTED_TO_ENDPOINT";
            case STATUS_CONNECTION_REJECTED: return "STATUS_CONNECTION_REJECTED";
            case STATUS_ENDPOINT_UNKNOWN: return "STATUS_ENDPOINT_UNKNOWN";
            default: return "STATUS_" + code;
        }
    }
}
