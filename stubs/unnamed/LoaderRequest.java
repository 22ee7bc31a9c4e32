package unnamed;

import java.util.ArrayList;

// Stand-in for a renamed kotlinx-coroutines internal: a select whose clauses are registered (TraceHelper.launchDelayed,
// onTimeout) and that delivers the chosen result (SequentialExecutorWorker 14).
public class LoaderRequest {
    public static int defaultMode;
    public final ArrayList<ClauseRegistration> clauses = new ArrayList<>();
    public Object result;

    public void submit(ClauseRegistration registration, boolean reregister) {
        clauses.add(registration);
    }

    public void deliver(LoadTarget target, Object source) {
        result = target;
    }
}
