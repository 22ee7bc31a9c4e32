package unnamed;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class ValueBox {
    public Object value;
}
