package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ChunkedSource, HttpRequest, SharedUtils and by stand-ins HttpRequestData, HttpUrl; members as their callers use them.
public class RequestUrl {
    public String value;
}
