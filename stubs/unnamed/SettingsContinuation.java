package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by DelegatingHolder; members as their callers use them.
public interface SettingsContinuation {
    Task onSettingsLoaded(Object p0);
}
