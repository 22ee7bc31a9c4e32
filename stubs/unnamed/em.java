package unnamed;

import java.io.Closeable;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public interface em {
    void c(Closeable p0, Throwable p1, Throwable p2);
}
