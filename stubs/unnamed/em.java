package unnamed;

import java.io.Closeable;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public interface em {
    void c(Closeable p0, Throwable p1, Throwable p2);
}
