package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by FeatureOperation, StatusCode; members as their callers use them.
public class RemoteClient {
    public Object getService() {
        return null;
    }
}
