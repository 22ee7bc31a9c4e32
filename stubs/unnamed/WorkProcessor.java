package unnamed;

// Stand-in for renamed library internals (androidx-work) that the mixed classes reach; members as their callers use them.
public class WorkProcessor {
    public void onExecuted(String p0, boolean p1) {
    }

    public void start(VariantHolder p0, String p1) {
    }
}
