/*
 * Handles a long click on a palette colour button whose tag holds its palette index. The adapter's
 * locked index toggles, is stored through UApp under LOCKED_PALETTE_BK_COLOR_IND, and the grid
 * redraws.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.UApp;

/** Long click on a colour of the locked palette: that colour becomes the locked background colour. */
public final class PaletteAction implements View.OnLongClickListener {
    public final GA game;
    public final PaletteAdapter adapter;
    public final int kind;

    public PaletteAction(GA game, PaletteAdapter adapter, int kind) {
        this.game = game;
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        // A view without an Integer tag leaves the long click unconsumed.
        if (!(tag instanceof Integer)) return false;
        int index = (Integer) tag;
        // A long click on the colour that is already locked clears the lock: with lockedIndex 3, a
        // click on 3 gives -1 and a click on 5 gives 5.
        adapter.lockedIndex = index == adapter.lockedIndex ? -1 : index;
        UApp.instance.putInt(adapter.lockedIndex, "LOCKED_PALETTE_BK_COLOR_IND");
        adapter.notifyDataSetChanged();
        return true;
    }
}
