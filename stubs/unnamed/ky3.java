package unnamed;

import java.nio.charset.Charset;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class ky3 {
    public static Charset a;
}
