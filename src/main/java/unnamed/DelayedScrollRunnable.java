package unnamed;

/**
 * Delayed steps of a touch on the board: 0 the long press (the gesture chosen on touch down,
 * lastTool, starts), 1 a press held on a locked board (the lockbar hints show), 2 the edge
 * scrolling that starts once the finger rests near an edge.
 */
public final class DelayedScrollRunnable implements Runnable {
    public final BoardAnimator animator;
    public final int code;

    public DelayedScrollRunnable(BoardAnimator animator, int code) {
        this.animator = animator;
        this.code = code;
    }

    @Override
    public void run() {
        BoardAnimator a = animator;
        switch (code) {
            case 0:
                if (a.lastTool != 0 && a.anchorCell != null) {
                    a.gestureMode = a.lastTool;
                    a.tryMovePoint(a.anchorCell, false, false);
                }
                break;
            case 1:
                a.game.showLockbarHints();
                break;
            default:
                a.isAnimating3 = true;
                a.edgeScrollPending = false;
                break;
        }
        a.refreshHud();
    }
}
