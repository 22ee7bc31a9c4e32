package unnamed;

// Stand-in for renamed library internals (unidentified library) used by TaskRunnable; members as their callers use them.
public class NavigationEventRelay {
    public TabsCallback callback;
}
