package unnamed;

// Stand-in for renamed library internals (phenotype) used by HermeticOverrides and by stand-ins OverrideMap; members as their callers use them.
import java.util.HashMap;

public final class OverrideTable extends HashMap<Object, Object> {
    public OverrideTable(int capacity) {
        super(Math.max(capacity, 1));
    }
}
