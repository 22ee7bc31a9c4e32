package unnamed;

import androidx.datastore.core.CorruptionException;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public interface ag {
    Object b(CorruptionException p0);
}
