package ads_mobile_sdk;

import android.os.Bundle;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class o81 {
    public void onError(Bundle p0) {
    }
}
