package unnamed;

import java.util.Set;

// Stand-in for renamed library internals (gms-base) used by DispatchRunnable; members as their callers use them.
public class SignInHandler {
    public ClientConnectionHandler connectionHandler;
    public Set scopes;
    public SignInClient signInClient;
}
