// Stand-in for the Play Games v2 SDK's achievements client: nobody is signed in, so an unlock is not sent.
package unnamed;

import com.google.android.gms.tasks.Task;

public final class GamesClient {
    public final int kind;
    public final GamesTaskHandler client;

    public GamesClient(int kind, GamesTaskHandler client) {
        this.kind = kind;
        this.client = client;
    }

    public Task execute(ClientCall call) { return Task.unavailable(); }
}
