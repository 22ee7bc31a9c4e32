package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ResumeOnFailure and by 9 library files that nothing calls; members as their callers use them.
public class UnitValue {
    public static Object INSTANCE;
}
