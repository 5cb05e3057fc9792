/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

/**
 * The context is ignored here, whereas Play services builds its client from it.
 */
public final class Nearby {
    private Nearby() {}

    /** Each call gives a new radio of this process's medium. */
    public static ConnectionsClient getConnectionsClient(Context context) { return new ConnectionsClient(); }
}
