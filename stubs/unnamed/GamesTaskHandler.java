// Stand-in for the Play Games v2 SDK's sign-in client: the player is never signed in here, every task fails.
package unnamed;

import android.app.Application;
import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class GamesTaskHandler {
    /** Where the SDK keeps its completion listener; the stand-in has none. */
    public final ListenerProvider listenerProvider = new ListenerProvider();
    /** The SDK's handle of the pending sign-in check; the stand-in has none. */
    public final Object taskHandle = null;

    /** The application the SDK's clients are made for. */
    public Application application;
    /** The signed-in client (VariantHolder's authentication answer sets it). */
    public final AtomicReference<Object> clientRef = new AtomicReference<>();
    public final AtomicReference<AuthState> authState = new AtomicReference<>(AuthState.UNINITIALIZED);
    /** Requests waiting for the sign-in (PendingCallback). */
    public final ArrayList<Object> pendingCallbacks = new ArrayList<>();

    GamesTaskHandler() { }

    /** A failed authentication: the state says so and the waiting listener learns "not signed in". */
    public void failAuthentication(CompletionListener listener, Object params, PendingIntent resolution, boolean resolvable, boolean hasAdditionalParams) {
        authState.set(AuthState.AUTHENTICATION_FAILED);
        listener.complete(Boolean.FALSE);
    }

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
