package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by BinderProxy, RemoteBinder, RemoteServiceProxy; members as their callers use them.
public interface RemoteInterface {
}
