/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.nearby.connection;

public final class Strategy {
    /**
     * Only P2P_CLUSTER exists here; Nearby Connections also offers P2P_STAR and
     * P2P_POINT_TO_POINT.
     */
    public static final Strategy P2P_CLUSTER = new Strategy();

    private Strategy() {}
}
