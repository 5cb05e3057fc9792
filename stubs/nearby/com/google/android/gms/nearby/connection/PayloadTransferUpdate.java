/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.nearby.connection;

/** Progress of a transfer; BYTES payloads arrive whole, so the medium sends none. */
public final class PayloadTransferUpdate {
    private PayloadTransferUpdate() {}
}
