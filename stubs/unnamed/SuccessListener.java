package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by DelegatingHolder and by 1 library file that nothing calls; members as their callers use them.
public interface SuccessListener {
    void onSuccess(Object p0);
}
