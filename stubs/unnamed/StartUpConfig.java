package unnamed;

import java.util.Set;
import java.util.concurrent.Executor;

// Stand-in for renamed library internals (androidx-webkit) that the mixed classes reach; members as their callers use them.
public class StartUpConfig {
    public Executor backgroundExecutor;
    public Set profileNames;
    public boolean runUiTasks;
}
