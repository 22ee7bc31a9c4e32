package unnamed;

import java.util.Set;
import java.util.regex.Pattern;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder; members as their callers use them.
public class UriRules {
    public static Object DEFAULT_ACCOUNT;
    public static Pattern MODULE_PATTERN;
    public static Set RESERVED_NAMES;
}
