package unnamed;

import org.json.JSONObject;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter and by stand-ins ComponentProvider, SharedStrategy; members as their callers use them.
public class SettingsTransform {
    public SettingsSnapshot parse(ComponentProvider p0, JSONObject p1) {
        return null;
    }
}
