package unnamed;

import java.nio.charset.Charset;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class CharsetHolder {
    public static Charset DEFAULT_CHARSET;
}
