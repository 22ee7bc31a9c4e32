package unnamed;

import android.graphics.RectF;

/**
 * The state of one pinned clue bar of the board (colorLayers[0] above the board with the column
 * clues, colorLayers[1] beside it with the row clues): its size and scroll, its docking and
 * collapse animation, and the touch state of its handle and toggle buttons.
 */
public final class CellSlot {
    /** A handle refresh is posted (SequentialExecutorWorker 9 clears it when it runs). */
    public boolean pendingRefresh;

    public float size;
    public float cellSize;
    public float extent;
    /** Pixels of the grid edge hidden under the pinned clue bar. */
    public float overlap;
    public float fullSize;
    public float dragOffsetY;
    public float scroll;
    public float position;
    public float currentSize;
    public float offset;
    public float scrollOffset;
    public float scrollPos;
    public float totalSize;
    public float showProgress;
    public float thickness;
    public float progress;
    public float zoom;
    public float scrollX;
    public float scrollY;
    public float tailSize;
    public float headSize;
    public float shift;
    public float visibleExtent;
    public float scrollExtent;
    public float limitY;
    public float contentLength;
    public float viewLength;
    public float animFraction;
    public float minCellSize;
    public float itemSize;
    public float maxThickness;
    public int flashMs;
    public int layoutMode;
    public int mode;
    public int dockState;
    public int activeDirection;
    public int direction;
    public int sign;
    public int startTime;
    public int endTime;
    public int value;
    public int side;
    public int alignDirection;
    public int color;
    public int animProgress;
    public int expandedMode;
    public int cursorCount;
    public int anchor;
    public int percent;
    public int animPhase;
    public int fadeLevel;
    public int timer;
    public long pressDeadline;
    public boolean visible;
    public boolean enabled;
    public boolean pinned;
    public boolean active;
    public boolean handleOffset;
    public boolean docked;
    public boolean shown;
    public boolean pressed;
    public boolean sticky;
    public boolean collapsible;
    public boolean flashed;
    public boolean togglePressed;
    public boolean overflowing;
    public boolean isActive;
    public boolean isLocked;
    public boolean changed;
    public boolean highlighted;
    public boolean reversed;
    public boolean fitted;
    public boolean flashScheduled;
    public boolean busy;
    public boolean shrinkActive;
    public boolean pendingCollapse;
    public boolean fixed;
    public boolean compact;
    public boolean pending;
    public boolean selected;
    public boolean touchable;
    public boolean hasToggle;
    public boolean touched;
    public boolean dragged;
    public boolean expanding;
    public boolean fullyCollapsed;
    public boolean showToggle;
    public boolean showCursor;
    public boolean showHandle;
    public boolean isHot;
    public boolean hasAlignBar;
    public boolean isAlignHot;
    public boolean allowScroll;
    public boolean expanded;
    public final RectF barRect = new RectF();
    public final RectF alignRect = new RectF();
    public final RectF buttonRect = new RectF();
    public final RectF toggleRect = new RectF();
    public final RectF cursorRect = new RectF();
    public final RectF handleRect = new RectF();
}
