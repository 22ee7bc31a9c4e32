package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.Toolbar;
import com.mimeno.jcross.ToolbarItem;

import java.util.ArrayList;

/**
 * Toolbar editing of the game screen (tools menu "edit toolbars", ToolsMenuClickListener 15): the
 * toolbars taking part and their items, all in edit mode; items are dragged between them by the
 * toolbars' own drag handling. GA.rebuildToolbar takes the quick bar's old items out and attach
 * puts the rebuilt ones in.
 */
public class ToolbarEditSession {
    public final GA game;
    public final ArrayList<Toolbar> toolbars = new ArrayList<>();
    public final ArrayList<ToolbarItem> items = new ArrayList<>();

    public ToolbarEditSession(GA game) {
        this.game = game;
    }

    /** A toolbar takes part: it and its items go into edit mode. */
    public void add(Toolbar toolbar) {
        if (toolbar == null || toolbars.contains(toolbar)) return;
        toolbars.add(toolbar);
        toolbar.setEdit(true);
        attach(toolbar);
    }

    /** The toolbar's current items join the session. */
    public void attach(Toolbar toolbar) {
        for (View v : toolbar.getElementsIter()) {
            if (v instanceof ToolbarItem) {
                ToolbarItem item = (ToolbarItem) v;
                if (!items.contains(item)) items.add(item);
                item.setEdit(true);
            }
        }
    }

    /** Editing ends: every toolbar and item leaves edit mode. */
    public void finish() {
        for (ToolbarItem item : items) item.setEdit(false);
        for (Toolbar toolbar : toolbars) toolbar.setEdit(false);
        items.clear();
        toolbars.clear();
    }
}
