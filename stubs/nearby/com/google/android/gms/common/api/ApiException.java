/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.common.api;

/** A failed call; its message starts with the status code. */
public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + com.google.android.gms.nearby.connection.ConnectionsStatusCodes.name(status.getStatusCode()));
        this.status = status;
    }

    public int getStatusCode() { return status.getStatusCode(); }
}
