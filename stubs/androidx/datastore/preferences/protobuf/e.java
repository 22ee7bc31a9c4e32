package androidx.datastore.preferences.protobuf;

// Stand-in for renamed library internals (androidx.datastore) that the mixed classes reach; members as their callers use them.
public class e extends a {
}
