package unnamed;

import java.util.concurrent.Callable;
import org.json.JSONObject;

// Stand-in for renamed library internals (ump-consent) used by DispatchRunnable2; members as their callers use them.
public class ActionCallable implements Callable {
    public ActionCallable() {
    }

    public ActionCallable(ActionHandler p0, String p1, JSONObject p2, int p3) {
    }

    public Object call() {
        return null;
    }
}
