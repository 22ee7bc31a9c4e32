package unnamed;

import java.util.concurrent.Executor;

// Stand-in for renamed library internals (ump-consent) used by DispatchRunnable2 and by stand-ins ActionCallable; members as their callers use them.
public class ActionHandler {
    public Executor executor() {
        return null;
    }
}
