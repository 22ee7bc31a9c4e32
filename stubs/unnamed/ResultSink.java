package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ClickHandler2, MultiRoleAdapter; members as their callers use them.
public class ResultSink {
    public void deliver(VariantHolder p0) {
    }
}
