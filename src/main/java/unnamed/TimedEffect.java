package unnamed;

import java.lang.ref.WeakReference;

/**
 * A number or icon rising over an occupant's cell (x, y) for 800 ms: amount -1 shows only the
 * icon, icon 0 only the number. target follows the occupant if it moves.
 */
public class TimedEffect {
    public final int icon;
    public final int amount;
    public int x;
    public int y;
    public final int offsetX;
    public final int offsetY;
    public final WeakReference target;
    public final int count;
    public int color = -1;
    public int age;

    public TimedEffect(int icon, int amount, int x, int y, int offsetX, int offsetY, Occupant owner, int count) {
        this.icon = icon;
        this.amount = amount;
        this.x = x;
        this.y = y;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.target = new WeakReference(owner);
        this.count = count;
    }
}
