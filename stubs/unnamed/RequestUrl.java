package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HttpRequest, SharedUtils and by stand-ins HttpRequestData, HttpUrl and by 1 library file that nothing calls; members as their callers use them.
public class RequestUrl {
    public String value;
}
