package unnamed;

import android.content.Context;

public final class LayoutState
{
    /**
     * Evaluates to 59: max(53, 51) is 53, plus 6.
     */
    public static final float ITEM_SIZE = Math.max(53.0f, 51.0f) + 6f;

    /** The page margin of a print, in points (ToolsMenuClickListener sizes the board picture with it). */
    public static float marginPt = 28.0f;

    public final Context context;

    public boolean selected = false;
    public boolean highlighted = false;
    public float offset = 0;

    public LayoutState(final Context context_)
    {
        context = context_;
    }
}
