package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.mimeno.jcross.d.DungameView;

/**
 * Touches of a dialog's transparent panel (kind): 1 the dungeon's stats panel, whose lifted touch closes the panel as
 * its close button does (ClickHandler's default).
 */
public final class TouchHandler implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (kind == 1 && event.getAction() == MotionEvent.ACTION_UP) {
            new ClickHandler((DungameView) target, -1).onClick(view);
            return true;
        }
        return kind == 1;
    }
}
