package unnamed;

import org.json.JSONObject;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class SettingsTransform {
    public SettingsSnapshot parse(ComponentProvider p0, JSONObject p1) {
        return null;
    }
}
