package unnamed;

// Stand-in for renamed library internals (unidentified library) used by HttpRequest and by stand-ins HttpMethod; members as their callers use them.
public class RequestPayload {
}
