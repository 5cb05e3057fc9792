/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.common.api;

/** The outcome code of a call. */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) { this.statusCode = statusCode; }

    public int getStatusCode() { return statusCode; }
}
