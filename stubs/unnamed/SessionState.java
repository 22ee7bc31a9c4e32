package unnamed;

// Stand-in for renamed library internals (unidentified) used by MultiRoleAdapter and by stand-ins ClosedSession, PendingSession and by 1 library file that nothing calls; members as their callers use them.
public class SessionState extends RankedSession {
    public int rank;
}
