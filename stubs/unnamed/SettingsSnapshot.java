package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter and by stand-ins SettingsTransform; members as their callers use them.
public class SettingsSnapshot {
}
