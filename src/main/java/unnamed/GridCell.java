package unnamed;

import java.util.ArrayList;

public final class GridCell {
    /** A dungeon location (BoardState.findByCode) is done; a location no table holds is not. */
    public static boolean isDone(GridCell cell) {
        return cell != null && cell.state > 0;
    }

    public Object texture;
    public int state;
    public int x;
    public int y;
    public int id;
    public int width;
    public int height;
    public int mode;
    public int kind;
    /** Extra hints a puzzle gets on this guild board cell (GA.newGame). */
    public int hintBonus;
    // An ArrayList of items or a TextSpan, depending on the constructor used
    public final Object items;

    public GridCell(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        this.items = new ArrayList();
        this.id = i;
        this.x = i5;
        this.y = i2;
        this.state = i3;
        this.width = i4;
        this.height = i6;
        this.mode = i7;
        this.kind = i8;
    }

    public void addItems(int[] iArr, int i) {
        for (int i2 = 0; i2 < iArr.length; i2++) {
            // An item id and its amount (the guild's ResourceAmount; the first carries the list's size).
            ResourceAmount item = new ResourceAmount(iArr[i2], i);
            if (i2 == 0) {
                item.length = iArr.length;
            }
            ((ArrayList) this.items).add(item);
        }
    }

    public GridCell(int i, int i2, int i3) {
        this.state = -1;
        this.id = i;
        this.items = (i2 == 0 || i3 <= 0) ? null : new TextSpan(i2, i3);
    }

    public void reset() {
        this.mode = 4;
        this.kind = 2;
        this.texture = new TextSpan(224, 1);
    }
}
