// Stand-in for the Play Games v2 SDK's initialisation state under a third short name; one state with GamesSdkState.
package unnamed;

import android.app.Application;

public final class PlayGamesState {
    public static boolean initializedState;

    private PlayGamesState() { }

    public static Application getApplication() { return GamesSdkState.getApplication(); }
}
