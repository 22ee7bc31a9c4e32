package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by DelegatingHolder, VariantHolder and by stand-ins Callback2, Task; members as their callers use them.
public interface TaskCompleteListener {
    void onComplete(Task p0);
}
