package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Integer ranges: clamping, and the values from start up to (not including) end. */
public final class Ranges {
    private Ranges() {
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static List<Integer> until(int start, int end) {
        List<Integer> values = new ArrayList<>();
        for (int i = start; i < end; i++) {
            values.add(i);
        }
        return values;
    }
}
