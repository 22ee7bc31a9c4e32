package androidx.datastore.preferences.protobuf;

import java.io.IOException;

// Stand-in for library internals (androidx.datastore) that the mixed classes reach; members as their callers use them.
public class InvalidProtocolBufferException extends IOException {
}
