// Stand-in for the Play Games v2 SDK's clients: nobody is signed in, so an unlock is not sent.
package unnamed;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class GamesClient {
    /** The SDK's API key of the games client (VariantHolder's authenticated client). */
    public static final Object API = new Object();

    public final int kind;
    public final GamesTaskHandler client;
    public Context context;
    public GamesClientConfig config;

    public GamesClient(int kind, GamesTaskHandler client) {
        this.kind = kind;
        this.client = client;
    }

    /** The client of an authenticated player (VariantHolder.onComplete): context, API, its config, dispatcher, kind. */
    public GamesClient(Context context, Object activity, Object api, GamesClientConfig config, MainDispatcher dispatcher, int kind) {
        this.kind = kind;
        this.client = null;
        this.context = context;
        this.config = config;
    }

    public Task execute(ClientCall call) { return Task.unavailable(); }
}
