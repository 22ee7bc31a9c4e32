package unnamed;

import java.util.Set;
import java.util.concurrent.Executor;

// Stand-in for renamed library internals (androidx-webkit) used by MultiTypeHolder; members as their callers use them.
public class StartUpConfig {
    public Executor backgroundExecutor;
    public Set profileNames;
    public boolean runUiTasks;
}
