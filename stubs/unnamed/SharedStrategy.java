package unnamed;

import java.security.Provider;

// Stand-in for renamed library internals (androidx-webkit) used by MultiRoleAdapter; members as their callers use them.
public class SharedStrategy extends SettingsTransform {
    public SharedStrategy() {
    }

    public SharedStrategy(int p0) {
    }

    public Object create(String p0, Provider p1) {
        return null;
    }
}
