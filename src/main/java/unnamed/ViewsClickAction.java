/*
 * The kind picks the click's job, with a, b and c meaning different objects per kind. For 15, a is
 * the Grid and b, c the width and height pickers; for 16, c is selected when the click came from
 * a, b otherwise.
 */
package unnamed;

import android.view.View;

import com.mimeno.views.NumberPickerSpinner;

/**
 * Puzzle properties dialog: 15 "auto crop" sets the size pickers to the drawn part of the board,
 * 16 the black-and-white / colored choice.
 */
public final class ViewsClickAction implements View.OnClickListener {
    public final Object a, b, c;
    public final int kind;

    public ViewsClickAction(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 15) {
            Grid grid = (Grid) a;
            // Minimums start at the size and maximums at -1, so the first cell above zero sets all
            // four.
            int minX = grid.width, minY = grid.height, maxX = -1, maxY = -1;
            for (int y = 0; y < grid.height; y++) {
                for (int x = 0; x < grid.width; x++) {
                    if (grid.getCell(x, y).currentState > 0) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            // No marked cell leaves the pickers as they were; marks spanning x 2..4 give width 3.
            if (maxX >= 0) {
                ((NumberPickerSpinner) b).setValue(maxX - minX + 1);
                ((NumberPickerSpinner) c).setValue(maxY - minY + 1);
            }
        } else if (kind == 16) {
            boolean colored = v == a;
            ((View) b).setSelected(!colored);
            ((View) c).setSelected(colored);
        }
    }
}
