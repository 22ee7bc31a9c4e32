package unnamed;

import android.view.View;

import com.mimeno.jcross.GA;

public final class ActionClickListener5 implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final int value;

    public ActionClickListener5(Object obj, int i, int i2) {
        this.action = i2;
        this.target = obj;
        this.value = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 1:
                GA gameActivity = (GA) this.target;
                Grid grid = gameActivity.gameState2;
                // Toggle the bit for this value
                grid.markedColors = (1 << this.value) ^ grid.markedColors;
                gameActivity.pushHistory(false, false);
                gameActivity.updateDoneMarks(false);
                return;
            default:
                // The other roles of this listener (a bestiary entry, a theme colour index, an
                // IntCallback) have no creator left in the code.
                return;
        }
    }
}
