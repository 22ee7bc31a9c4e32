package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by MultiRoleAdapter; members as their callers use them.
public class DefaultTagFormatter extends InfoFactory {
    public static InfoFactory primary;

    public DefaultTagFormatter() {
    }

    public DefaultTagFormatter(int p0) {
    }
}
