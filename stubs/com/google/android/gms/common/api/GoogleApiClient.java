// Stand-in for Play services' GoogleApiClient: Play services are missing, so every connect fails with SERVICE_MISSING.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/** a is addApi, c build, n isConnected, f disconnect: the short names the code calls. */
public class GoogleApiClient {
    public static final int SIGN_IN_MODE_REQUIRED = 1;
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    private final OnConnectionFailedListener failedListener;

    GoogleApiClient(OnConnectionFailedListener failedListener) { this.failedListener = failedListener; }

    public void connect(int signInMode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failedListener != null) failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        });
    }

    public boolean n() { return false; }

    public void f() { }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final OnConnectionFailedListener failedListener;

        /**
         * Only the failure listener is kept; the callbacks, APIs and scopes are dropped, so
         * onConnected is never called.
         */
        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.failedListener = failedListener;
        }

        public <O> Builder a(Api<O> api, O options) { return this; }

        public Builder addScope(Scope scope) { return this; }

        public GoogleApiClient c() { return new GoogleApiClient(failedListener); }
    }
}
