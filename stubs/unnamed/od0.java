package unnamed;

import androidx.datastore.core.CorruptionException;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public class od0 {
    public Object invoke(CorruptionException p0) {
        return null;
    }
}
