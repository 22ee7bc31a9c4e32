package unnamed;

import java.io.IOException;

// Stand-in for renamed library internals (unidentified library) used by 1 library file that nothing calls; members as their callers use them.
public interface BiConsumer {
    void accept(Object p0, Object p1) throws IOException;
}
