package unnamed;

import java.nio.charset.Charset;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder; members as their callers use them.
public class InternalCharsets {
    public static Charset UTF8;
}
