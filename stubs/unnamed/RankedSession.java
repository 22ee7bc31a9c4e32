package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiRoleAdapter and by stand-ins SessionState; members as their callers use them.
public class RankedSession {
}
