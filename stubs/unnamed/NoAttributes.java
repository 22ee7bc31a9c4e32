package unnamed;

// Stand-in for renamed library internals (ads-sdk) that the first commit lacks; used by ScriptHelpers; members as their callers use them.
public class NoAttributes {
    public static NoAttributes INSTANCE;
}
