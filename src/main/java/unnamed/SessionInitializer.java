/*
 * Starts Firebase Sessions for an app. It first checks that all four dependencies are non-null,
 * since getClass throws NullPointerException on null, and calls checkNotDeleted on the app. It
 * then registers the lifecycle observer on the Application and launches MultiStepCoroutine variant
 * 6 in a scope built from the background context. If the application context is not an
 * Application, only an error naming its class is logged; nothing is registered or launched.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class SessionInitializer {
    public final FirebaseAppHolder firebaseApp;
    public final SessionRepository sessionRepository;

    public SessionInitializer(FirebaseAppHolder firebaseApp, SessionRepository sessionRepository, BackgroundContext corr, ActivityLifecycleObserver activityLifecycleObserver) {
        firebaseApp.getClass();
        sessionRepository.getClass();
        corr.getClass();
        activityLifecycleObserver.getClass();
        this.firebaseApp = firebaseApp;
        this.sessionRepository = sessionRepository;
        Log.d("FirebaseSessions", "Initializing Firebase Sessions 3.0.6.");
        firebaseApp.checkNotDeleted();
        Context applicationContext = firebaseApp.context.getApplicationContext();
        if (applicationContext instanceof Application) {
            Application application = (Application) applicationContext;
            application.registerActivityLifecycleCallbacks(activityLifecycleObserver);
            TextFormatter.launch(FontFamilyParser.scopeOf(corr), null, new MultiStepCoroutine(this, activityLifecycleObserver, null, 6), 3);
            return;
        }
        Log.e("FirebaseSessions", "Failed to register lifecycle callbacks, unexpected context " + String.valueOf(applicationContext.getClass()) + ".");
    }
}
