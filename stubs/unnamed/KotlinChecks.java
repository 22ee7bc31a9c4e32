package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ScriptHelpers; members as their callers use them.
public class KotlinChecks {
    public static void throwUninitialized(String p0) {
        throw new kotlin.UninitializedPropertyAccessException("lateinit property " + p0 + " has not been initialized");
    }
}
