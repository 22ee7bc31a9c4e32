package unnamed;

import androidx.datastore.core.CorruptionException;

// Stand-in for renamed library internals (obfuscated) that the mixed classes reach; members as their callers use them.
public interface ag {
    Object b(CorruptionException p0);
}
