// Stand-in for the Play Games v2 SDK's initialisation state (PlayGamesSdk): remembers the application.
package unnamed;

import android.app.Application;
import android.content.Context;

public final class GamesSdkState {
    public static boolean initialized;
    private static Application application;

    private GamesSdkState() { }

    public static synchronized void initialize(Context context) {
        application = (Application) context.getApplicationContext();
        initialized = true;
        PlayGamesInit.isInitialized = true;
        PlayGamesState.initializedState = true;
    }

    public static Application getApplication() { return application; }
}
