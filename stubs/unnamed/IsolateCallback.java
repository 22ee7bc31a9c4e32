package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by RequestHolder; members as their callers use them.
public interface IsolateCallback {
    void onFailure(Exception p0);
}
