package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder; members as their callers use them.
public class MainExecutor {
    public static Object INSTANCE;
}
