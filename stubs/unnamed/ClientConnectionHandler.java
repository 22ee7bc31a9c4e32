package unnamed;

import com.google.android.gms.common.ConnectionResult;

// Stand-in for renamed library internals (gms-base) used by DispatchRunnable and by stand-ins SignInHandler; members as their callers use them.
public class ClientConnectionHandler {
    public Object accountAccessor;
    public Object apiKey;
    public ApiManager apiManager;
    public Object client;
    public boolean connected;
    public Object scopes;

    public void onSignInFailed(ConnectionResult p0) {
    }
}
