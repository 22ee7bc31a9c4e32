package unnamed;

// Stand-in for renamed library internals (unidentified) that the first commit lacks; used by MultiRoleAdapter, SettingsMessage3 and by stand-ins ClosedSession, PendingSession; members as their callers use them.
public class SessionState extends RankedSession {
    public int rank;
}
