package unnamed;

import java.util.ArrayList;

// Stand-in for a renamed shaded Guava internal (ImmutableList.copyOf) that Play Billing's query parameters use.
public class h63 {
    public static Object q(ArrayList p0) {
        return new ImmutableItems(p0);
    }
}
