// Stand-in for Play services' ConnectionResult (g error code, h resolution; e0/h0 are getErrorCode/hasResolution).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;
    public static final int SERVICE_UPDATING = 18;

    public final int g;
    public final PendingIntent h;
    private final String message;

    public ConnectionResult(int errorCode) { this(errorCode, null, null); }

    public ConnectionResult(int errorCode, PendingIntent resolution, String message) {
        this.g = errorCode;
        this.h = resolution;
        this.message = message;
    }

    public int e0() { return g; }

    public boolean h0() { return g != SUCCESS && h != null; }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (h0()) activity.startIntentSenderForResult(h.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString() {
        // The code prints as a number, whereas Play services' own toString writes its constant
        // name, such as SERVICE_MISSING.
        return "ConnectionResult{statusCode=" + g + ", resolution=" + h + ", message=" + message + "}";
    }
}
