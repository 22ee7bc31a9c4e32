package ads_mobile_sdk;

import unnamed.JsonMap;
import unnamed.JsonObj;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class su1 {
    public static String a(JsonMap params, String key, String defaultValue) {
        Object v = params.members.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public static boolean a(JsonMap params, String key, boolean defaultValue) {
        Object v = params.members.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public static int a(JsonMap params, String key, int defaultValue) {
        Object v = params.members.get(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public static JsonObj a(Object element) {
        return element instanceof JsonObj ? (JsonObj) element : null;
    }

    public static String a(JsonObj object, String key) {
        return null;
    }
}
