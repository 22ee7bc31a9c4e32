package unnamed;

import android.view.View;

import com.mimeno.jcross.Toolbar;
import com.mimeno.jcross.ToolbarItem;

import java.util.ArrayList;

/** The items of the custom toolbar being edited (moved by touch); attach takes a rebuilt toolbar's items. */
public class ToolbarEditSession {
    public final ArrayList<ToolbarItem> items = new ArrayList<>();
    public Toolbar toolbar;
    public View.OnTouchListener touchListener;

    public void attach(Toolbar toolbar) {
        this.toolbar = toolbar;
        items.clear();
        for (View v : toolbar.getElementsIter()) {
            if (v instanceof ToolbarItem) {
                ToolbarItem item = (ToolbarItem) v;
                items.add(item);
                item.setEdit(true);
                if (touchListener != null) item.setOnTouchListener(touchListener);
            }
        }
    }
}
