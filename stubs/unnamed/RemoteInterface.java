package unnamed;

// Stand-in for renamed library internals (unidentified library) used by BinderProxy and by 2 library files that nothing calls; members as their callers use them.
public interface RemoteInterface {
}
