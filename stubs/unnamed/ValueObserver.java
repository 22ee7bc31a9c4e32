package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class ValueObserver {
    public Object currentValue;
    public Object tag;

    public void notifyChanged(Object p0, Object p1) {
    }
}
