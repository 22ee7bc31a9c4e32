package unnamed;

import java.io.IOException;

// Stand-in for renamed library internals (androidx-webkit) that the mixed classes reach; members as their callers use them.
public interface CheckedRunnable {
    void dispatchCallback() throws IOException;
}
