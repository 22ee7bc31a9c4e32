// Stand-in for the Play Games v2 SDK's achievements client factory: the one signed-out client.
package unnamed;

import android.app.Application;

public final class PlayGamesClients {
    private PlayGamesClients() { }

    public static GamesTaskHandler forApplication(Application application) { return GamesClients.get(application); }
}
