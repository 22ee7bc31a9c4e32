/*
 * Returns stored lists by key. Every lookup gets the list under EMPTY_KEY, and inputs of five or
 * more bytes also get the list under a key built from the array with length 5.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PrefixIndex {
    public static final IdRequirement EMPTY_KEY;
    public final HashMap index;

    static {
        EMPTY_KEY = IdRequirement.of(new byte[0]);
    }

    public PrefixIndex(final HashMap index) {
        this.index = index;
    }

    public final Iterable lookup(final byte[] array) {
        final List list = (List) this.index.get(PrefixIndex.EMPTY_KEY);
        List list2;
        // Shorter inputs get only the EMPTY_KEY list, and the inner check always picks 5 here.
        if (array.length >= 5) {
            int n;
            if (5 <= array.length) {
                n = 5;
            }
            else {
                n = array.length;
            }
            list2 = (List) this.index.get(new IdRequirement(array, n));
        }
        else {
            list2 = null;
        }
        // Missing lists are skipped. A single list is returned as stored, and two lists are
        // chained with the five-byte list first.
        if (list == null && list2 == null) {
            return new ArrayList<>();
        }
        if (list == null) {
            return list2;
        }
        if (list2 == null) {
            return list;
        }
        return new ConcatIterable(list2, list);
    }
}
