package unnamed;

import java.util.concurrent.Executor;

// Stand-in for renamed library internals (ump-consent) that the mixed classes reach; members as their callers use them.
public class ActionHandler {
    public Executor executor() {
        return null;
    }
}
