package ads_mobile_sdk;

import kotlinx.coroutines.TimeoutCancellationException;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class j31 extends RuntimeException {
    public j31() {
    }

    public j31(TimeoutCancellationException p0) {
    }
}
