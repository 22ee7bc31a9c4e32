package unnamed;

// Stand-in for renamed library internals (androidx-webkit) that the first commit lacks; used by MultiRoleAdapter; members as their callers use them.
public class StartUpLocation {
    public StartUpLocation() {
    }

    public StartUpLocation(Throwable p0) {
    }
}
