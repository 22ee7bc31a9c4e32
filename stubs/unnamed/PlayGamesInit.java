// Stand-in for the Play Games v2 SDK's initialisation (PlayGamesSdk), under the name another caller uses; one state with GamesSdkState.
package unnamed;

import android.app.Application;
import android.content.Context;

public final class PlayGamesInit {
    public static boolean isInitialized;

    private PlayGamesInit() { }

    public static void initialize(Context context) {
        GamesSdkState.initialize(context);
    }

    public static Application getApplication() { return GamesSdkState.getApplication(); }
}
