package unnamed;

import java.nio.charset.Charset;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class InternalCharsets {
    public static Charset UTF8;
}
