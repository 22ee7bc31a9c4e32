// Stand-in for the immutable list (shaded Guava ImmutableList) that Play Billing's parameters hold.
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ImmutableItems {
    public static final ImmutableItemsHelper helper = new ImmutableItemsHelper();

    private ImmutableItems() { }

    public static List copyOf(Collection items) {
        return Collections.unmodifiableList(new ArrayList(items));
    }
}
