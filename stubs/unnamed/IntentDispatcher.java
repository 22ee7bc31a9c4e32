package unnamed;

import android.content.Intent;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class IntentDispatcher {
    public void enqueue(Intent p0, int p1) {
    }
}
