package unnamed;

import android.content.Intent;

// Stand-in for renamed library internals (unidentified library) used by TaskRunnable; members as their callers use them.
public class IntentDispatcher {
    public void enqueue(Intent p0, int p1) {
    }
}
