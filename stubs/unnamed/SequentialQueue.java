package unnamed;

import java.util.ArrayDeque;
import java.util.logging.Logger;

// Stand-in for renamed library internals (unidentified library) used by SequentialExecutorWorker; members as their callers use them.
public class SequentialQueue {
    public static Logger logger;
    public ArrayDeque queue;
    public long runCount;
    public int state;
}
