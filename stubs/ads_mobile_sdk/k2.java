package ads_mobile_sdk;

import java.util.Map;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class k2 {
    public static Map c;
}
