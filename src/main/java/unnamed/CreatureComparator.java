package unnamed;

import java.util.Comparator;

/** Orders actors for the turn queue: 1 by initiative, highest first. */
public class CreatureComparator implements Comparator {
    public final int kind;

    public CreatureComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((Actor) b).initiative, ((Actor) a).initiative);
    }
}
