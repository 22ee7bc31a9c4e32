// Stand-in for the Play Games v2 SDK's client factory: one signed-out client.
package unnamed;

import android.app.Application;

public final class GamesClients {
    private static final GamesTaskHandler CLIENT = new GamesTaskHandler();

    private GamesClients() { }

    public static GamesTaskHandler get(Application application) { return CLIENT; }
}
