package unnamed;

import java.util.Collections;
import java.util.Set;

// Stand-in for a renamed Play services internal: an API client the connection manager connects (DispatchRunnable 26/27).
// Play services is not on the device here, so the client needs no sign-in and fetches no remote service.
public class ApiClient {
    public boolean connected;

    public boolean requiresSignIn() {
        return false;
    }

    public Set getDefaultScopes() {
        return Collections.emptySet();
    }

    public void getRemoteService(Object accountAccessor, Set scopes) {
    }

    public void disconnect(String reason) {
        connected = false;
    }
}
