package unnamed;

// Stand-in for renamed library internals (unidentified library) used by StatusCode and by stand-ins ServiceClient; members as their callers use them.
public class ClientSettings {
    public ClientContext context;
}
