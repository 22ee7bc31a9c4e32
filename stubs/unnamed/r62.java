package unnamed;

// Stand-in for renamed library internals (unidentified library) used by DelegatingAdapter; members as their callers use them.
public interface r62 {
    void notifyUser(String p0);

    void onNameEntered(String p0);

    void onScale(int p0, float p1);

    void onSelectionChanged(int p0);

    void onStatusChanged(int p0);

    void refreshBoard(boolean p0, boolean p1);

    void showSolveResult(HintFinder p0, int p1, PuzzleInfo p2);
}
