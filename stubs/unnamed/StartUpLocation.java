package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by MultiRoleAdapter; members as their callers use them.
public class StartUpLocation {
    public StartUpLocation() {
    }

    public StartUpLocation(Throwable p0) {
    }
}
