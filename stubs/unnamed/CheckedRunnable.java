package unnamed;

import java.io.IOException;

// Stand-in for renamed library internals (androidx-webkit) used by VariantHolder; members as their callers use them.
public interface CheckedRunnable {
    void dispatchCallback() throws IOException;
}
