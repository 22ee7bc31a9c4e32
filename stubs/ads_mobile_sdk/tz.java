package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
import java.util.HashMap;

public enum tz {
    ON_CREATE, ON_SHOW;

    public static final HashMap<String, tz> c = new HashMap<>();
}
