// Stand-in for a Play Games v2 SDK request (an achievement step, or a sign-in of a client).
package unnamed;

public final class GamesRequest {
    public final String id;
    public final int steps;
    public final GamesTaskHandler client;

    public GamesRequest(String id, int steps) { this.id = id; this.steps = steps; this.client = null; }

    public GamesRequest(int kind, GamesTaskHandler client) { this.id = null; this.steps = kind; this.client = client; }
}
