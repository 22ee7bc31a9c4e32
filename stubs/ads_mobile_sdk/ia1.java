package ads_mobile_sdk;

import java.util.Map;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class ia1 {
    public int a;
    public String b;
    public Map c;
    public g83 d;
}
