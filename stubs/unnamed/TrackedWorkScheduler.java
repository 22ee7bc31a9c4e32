package unnamed;

import java.util.Map;
import java.util.Set;

// Stand-in for renamed library internals (androidx-work) used by DispatchRunnable2; members as their callers use them.
public class TrackedWorkScheduler {
    public Object lock;
    public Set trackedSpecs;
    public WorkConstraintsTracker tracker;
    public Map workSpecsById;
}
