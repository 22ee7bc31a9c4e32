package unnamed;

import java.nio.charset.Charset;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter; members as their callers use them.
public class EncodingDefaults {
    public static Charset utf8;
}
