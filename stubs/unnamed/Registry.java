package unnamed;

// Stand-in for renamed library internals (androidx-work) used by TaskRunner, VariantHolder and by stand-ins ServiceFactory and by 3 library files that nothing calls; members as their callers use them.
public class Registry {
    public WorkSpec getWorkSpec(String p0) {
        return null;
    }
}
