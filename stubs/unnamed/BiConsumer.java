package unnamed;

import java.io.IOException;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public interface BiConsumer {
    void accept(Object p0, Object p1) throws IOException;
}
