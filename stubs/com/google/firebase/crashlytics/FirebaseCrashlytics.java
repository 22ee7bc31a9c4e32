// Stand-in for Firebase Crashlytics: records nothing.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() { }

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { }

    /**
     * Drops it; Crashlytics reports it as non-fatal.
     */
    public void recordException(Throwable throwable) { }
}
