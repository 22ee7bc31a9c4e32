package unnamed;

/** Told on the UI thread when GA.solve's solver has finished: code as in DelegatingAdapter.showSolveResult. */
public interface SolveCallback {
    void showSolveResult(HintFinder ws, int code, PuzzleInfo info);
}
