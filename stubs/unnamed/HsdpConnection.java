package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DispatchRunnable2 and by stand-ins HsdpClient; members as their callers use them.
public class HsdpConnection {
    public Object service;
}
