package androidx.work;

import java.util.Map;
import java.util.HashMap;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class Data {
    public Map<String, Object> a;
}
