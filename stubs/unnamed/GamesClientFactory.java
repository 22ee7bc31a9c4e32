// Stand-in for the Play Games v2 SDK's client factory, under the name another caller uses; same client as GamesClients.
package unnamed;

import android.app.Application;

public final class GamesClientFactory {
    private GamesClientFactory() { }

    public static GamesTaskHandler create(Application application) { return GamesClients.get(application); }
}
