package unnamed;

// Stand-in for renamed library internals (ads-sdk) used by ScriptHelpers; members as their callers use them.
public class NoAttributes {
    public static NoAttributes INSTANCE;
}
