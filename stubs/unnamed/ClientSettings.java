package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by StatusCode and by stand-ins ServiceClient; members as their callers use them.
public class ClientSettings {
    public ClientContext context;
}
