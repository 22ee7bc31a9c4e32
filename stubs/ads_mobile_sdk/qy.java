package ads_mobile_sdk;

import ads_mobile_sdk.im;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class qy {
    public im a;
}
