/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.nearby.connection;

/** The remote side of a link being set up. */
public final class ConnectionInfo {
    private final String endpointName;

    public ConnectionInfo(String endpointName) { this.endpointName = endpointName; }

    public String getEndpointName() { return endpointName; }
}
