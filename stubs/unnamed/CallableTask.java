package unnamed;

import java.util.concurrent.Callable;

// Stand-in for renamed library internals (unidentified library) used by CommonUtils; members as their callers use them.
public class CallableTask implements Runnable {
    public CallableTask() {
    }

    public CallableTask(Callable p0) {
    }

    public void run() {
    }
}
