package unnamed;

import org.json.JSONObject;

// Stand-in for renamed library internals (androidx-javascriptengine) used by MultiRoleAdapter; members as their callers use them.
public class JsMessageHandler {
    public void handle(String p0, JSONObject p1) {
    }
}
