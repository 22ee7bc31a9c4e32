package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker and by stand-ins ActionMenuView; members as their callers use them.
public class ToolbarMenuListener {
    public Object target;
}
