// Stand-in for a Play Games v2 SDK call on a client: nobody is signed in, so nothing is recorded.
package unnamed;

import com.google.android.gms.tasks.Task;

public final class GamesCall {
    public final int kind;
    public final GamesTaskHandler client;

    public GamesCall(int kind, GamesTaskHandler client) { this.kind = kind; this.client = client; }

    public Task run(GamesRequest request) { return Task.unavailable(); }
}
