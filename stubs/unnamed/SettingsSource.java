package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by MultiRoleAdapter and by stand-ins UncaughtExceptionTask; members as their callers use them.
public class SettingsSource {
}
