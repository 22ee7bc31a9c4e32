// Stand-in for Play services' ApiException (a is the status, under the name the code uses).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public final Status a;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.a = status;
    }

    public int getStatusCode() { return a.getStatusCode(); }
}
