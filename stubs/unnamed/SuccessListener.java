package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) that the first commit lacks; used by DelegatingHolder, TaskCallbackRelay; members as their callers use them.
public interface SuccessListener {
    void onSuccess(Object p0);
}
