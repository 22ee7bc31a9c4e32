package unnamed;

// Stand-in for renamed library internals (unidentified library) used by StatusCode; members as their callers use them.
public class ServiceClient {
    public ClientSettings settings;

    public Object getService() {
        return null;
    }
}
