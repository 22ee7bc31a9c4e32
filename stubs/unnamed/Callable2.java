package unnamed;

// Stand-in for renamed library internals (unidentified library) used by Invoker and by 1 library file that nothing calls; members as their callers use them.
public interface Callable2 {
}
