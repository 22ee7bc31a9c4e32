package unnamed;

// Stand-in for renamed library internals (androidx-work) that the mixed classes reach; members as their callers use them.
public class WorkExecution {
    public static String TAG;
    public TaskHolder innerFuture;
    public Object result;
    public WorkSpec spec;
    public Object worker;

    public void onWorkFinished() {
    }
}
