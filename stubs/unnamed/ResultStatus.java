package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ListenerRegistry, RemoteCallbackStub; members as their callers use them.
public class ResultStatus {
}
