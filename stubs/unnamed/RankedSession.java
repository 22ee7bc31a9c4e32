package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter and by stand-ins SessionState; members as their callers use them.
public class RankedSession {
}
