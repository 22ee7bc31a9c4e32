// Stand-in for Play services' Status: a status code (f) and message (j is the success status; short names as the code uses them).
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int API_UNAVAILABLE = 17;
    public static final Status j = new Status(SUCCESS, null);

    public final int f;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) { this.f = statusCode; this.statusMessage = statusMessage; }
    public Status(int statusCode, String statusMessage, android.app.PendingIntent resolution, com.google.android.gms.common.ConnectionResult connectionResult) { this(statusCode, statusMessage); }

    public int getStatusCode() { return f; }

    public String getStatusMessage() { return statusMessage; }

    public boolean isSuccess() { return f <= SUCCESS; }

    @Override
    public Status getStatus() { return this; }

    @Override
    public String toString() { return "Status{statusCode=" + f + ", message=" + statusMessage + "}"; }
}
