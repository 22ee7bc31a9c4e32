package unnamed;

// Stand-in for renamed library internals (gms-base) used by AtomicHelperBase, CommonUtils, HermeticOverrides, SharedUtils, TraceHelper; members as their callers use them.
public class IntBox {
    public IntBox() {
    }

    public IntBox(int p0) {
    }
}
