package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class ClientContext {
    public Object binderToken;

    public Bundle toBundle() {
        return null;
    }
}
