package ads_mobile_sdk;

import java.util.concurrent.CancellationException;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class w01 extends RuntimeException {
    public w01() {
    }

    public w01(CancellationException p0) {
    }
}
