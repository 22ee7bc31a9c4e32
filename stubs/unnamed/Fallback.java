package unnamed;

// Stand-in for a renamed Play services internal: what a deep-link session falls back to when it can't be shown
// (HttpTask types 4/5 hand it on to the session).
public interface Fallback {
    void onFallback();
}
