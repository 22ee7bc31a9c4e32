package unnamed;

import java.nio.charset.Charset;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils; members as their callers use them.
public class CharsetHolder {
    public static Charset DEFAULT_CHARSET;
}
