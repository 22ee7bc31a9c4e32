package androidx.datastore.core;

import java.io.IOException;

// Stand-in for library internals (androidx.datastore) that the mixed classes reach; members as their callers use them.
public class CorruptionException extends IOException {
}
