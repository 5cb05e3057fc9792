/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.nearby.connection;

/** A BYTES payload. */
public final class Payload {
    private final byte[] bytes;

    private Payload(byte[] bytes) { this.bytes = bytes; }

    public static Payload fromBytes(byte[] bytes) { return new Payload(bytes.clone()); }

    public byte[] asBytes() { return bytes; }
}
