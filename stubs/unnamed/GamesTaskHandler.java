// Stand-in for the Play Games v2 SDK's sign-in client: the player is never signed in here, every task fails.
package unnamed;

import com.google.android.gms.tasks.Task;

public final class GamesTaskHandler {
    /** Where the SDK keeps its completion listener; the stand-in has none. */
    public final ListenerProvider listenerProvider = new ListenerProvider();
    /** The SDK's handle of the pending sign-in check; the stand-in has none. */
    public final Object taskHandle = null;

    GamesTaskHandler() { }

    /** Is the player signed in? Never, here. */
    public static Task attach(Object taskHandle, Object listener) {
        return Task.unavailable();
    }

    /** Runs a request of the signed-in player: it fails, as nobody is signed in. */
    public static Task wrap(GamesRequest request) {
        return Task.unavailable();
    }

    public static final class ListenerProvider {
        public Object get() { return null; }
    }
}
