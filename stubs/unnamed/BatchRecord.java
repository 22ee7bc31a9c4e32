package unnamed;

import java.util.Map;

// Stand-in for renamed library internals (unidentified library) used by TaskRunner; members as their callers use them.
public class BatchRecord {
    public Map bundleParams;
    public EventPayload eventPayload;
    public long lastUploadMillis;
    public EventMeta meta;
    public int retryCount;
    public long rowId;
    public Object timestamp;
    public String url;
}
