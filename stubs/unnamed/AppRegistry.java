package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (firebase) used by ScriptHelpers; members as their callers use them.
public class AppRegistry {
    public Map components;

    public void checkNotDeleted() {
    }

    public static AppRegistry getInstance() {
        return null;
    }
}
