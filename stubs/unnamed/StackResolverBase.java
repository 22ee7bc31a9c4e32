package unnamed;

// Stand-in for renamed library internals (unidentified library) used by StackClassResolver; members as their callers use them.
public class StackResolverBase {
}
