package unnamed;

import android.os.Bundle;

// Stand-in for renamed library internals (unidentified library) used by StatusCode and by stand-ins ClientSettings; members as their callers use them.
public class ClientContext {
    public Object binderToken;

    public Bundle toBundle() {
        return null;
    }
}
