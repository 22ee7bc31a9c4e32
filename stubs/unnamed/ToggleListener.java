package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public interface ToggleListener {
    void onVisibilityChanged(boolean p0, boolean p1);
}
