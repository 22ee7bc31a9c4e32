package unnamed;

// Stand-in for renamed library internals (androidx-work) used by TaskRunner and by stand-ins WorkProgress; members as their callers use them.
public class Data {
}
