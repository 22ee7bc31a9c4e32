package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by MultiTypeHolder; members as their callers use them.
public interface EditorLaunchListener {
    void onEditorRequested(int p0, int p1, int p2, String p3, String p4, boolean p5, int[] p6);
}
