package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ClickHandler2, MultiRoleAdapter; members as their callers use them.
public class ResultSink {
    public void deliver(VariantHolder p0) {
    }
}
