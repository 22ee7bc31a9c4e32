/*
 * One Comparator whose ordering is picked by the kind given at construction. Each kind casts both
 * arguments to one type and compares one or more of its fields, so objects of another type throw
 * ClassCastException. Some kinds sort ascending and others descending. Several kinds break ties
 * with a second field.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class ComparatorByKind implements Comparator {
    public final int kind;

    /**
     * Kind 24 matches no case label, so DEFAULT falls to the default branch and compares Longs
     * with Long.compare.
     */
    public static final ComparatorByKind DEFAULT = new ComparatorByKind(24);

    public ComparatorByKind(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a1, Object b1) {
        switch (kind) {
            case 0 -> {
                var a = (String) a1;
                var b = (String) b1;

                // These calls make a null argument throw NullPointerException before anything is
                // compared.
                a.getClass();
                b.getClass();

                int minLength = Math.min(a.length(), b.length());

                // The first four characters are not compared
                for (int i = 4; i < minLength; i++) {
                    char left = a.charAt(i);
                    char right = b.charAt(i);
                    // The first differing character from index 4 onward decides the result, and
                    // CharUtils.compare gives its sign.
                    if (left != right) {
                        return CharUtils.compare(left, right) < 0 ? -1 : 1;
                    }
                }

                // When every compared character matches, the shorter string comes first and equal
                // lengths give 0. For example, "abcdX" and "wxyzX" compare as equal.
                int length1 = a.length();
                int length2 = b.length();
                return (length1 != length2) ? (length1 < length2 ? -1 : 1) : 0;
            }

            case 1 -> {
                var a = (Actor) a1;
                var b = (Actor) b1;

                // Descending order
                int diff = a.sortKey - b.sortKey;
                // A larger sortKey returns -1 and sorts first. For example, 5 against 3 gives a
                // diff of 2, which returns -1.
                return diff > 0 ? -1 : diff < 0 ? 1 : 0;
            }

            case 2 -> {
                var a = (RangeNode) a1;
                var b = (RangeNode) b1;

                // Ascending by pending.
                return a.pending > b.pending ? 1 : a.pending < b.pending ? -1 : 0;
            }

            case 3 -> {
                var a = (Edge) a1;
                var b = (Edge) b1;

                // Ascending by weight.
                return a.weight > b.weight ? 1 : a.weight < b.weight ? -1 : 0;
            }

            case 4 -> {
                var a = (Edge) a1;
                var b = (Edge) b1;

                // The arguments are swapped, so Edges sort by weight descending, the reverse of
                // kind 3.
                return b.weight > a.weight ? 1 : b.weight < a.weight ? -1 : 0;
            }

            case 5 -> {
                var a = (PaletteColorSlot) a1;
                var b = (PaletteColorSlot) b1;

                // Ascending by value.
                return a.value > b.value ? 1 : a.value < b.value ? -1 : 0;
            }

            case 6 -> {
                var b = (Item2) b1;
                var a = (Item2) a1;

                // A dungeonLevel of 0 counts as Integer.MAX_VALUE, so zero-level items sort after
                // all others. Levels 0 and 3 give MAX_VALUE minus 3, which is positive, so the
                // zero-level item goes after.
                int difference = a.dungeonLevel;
                if (difference == 0) {
                    difference = Integer.MAX_VALUE;
                }
                int secondaryDifference = b.dungeonLevel;
                if (secondaryDifference == 0) {
                    secondaryDifference = Integer.MAX_VALUE;
                }
                if (difference != secondaryDifference) {
                    difference -= secondaryDifference;
                } else {
                    // Equal levels fall back to stackLimit in ascending order.
                    difference = a.stackLimit;
                    secondaryDifference = b.stackLimit;
                    difference -= secondaryDifference;
                }
                return difference;
            }

            case 7 -> {
                var a = (Comparable) a1;
                var b = (Comparable) b1;

                // Natural ordering of the arguments.
                return a.compareTo(b);
            }

            case 8 -> {
                var a = (RankEntry) a1;
                var b = (RankEntry) b1;

                // Descending by rating, since a lower rating returns 1.
                return a.rating == b.rating ? 0 : a.rating < b.rating ? 1 : -1;
            }

            case 9 -> {
                var a = (FamiliarGroup) a1;
                var b = (FamiliarGroup) b1;

                int first = a.memberCount();
                int second = b.memberCount();

                if (first != second) {
                    // Groups with more members come first. For example, counts 2 and 5 return 3,
                    // which puts a after b. Equal counts fall back to ascending index.
                    return second - first;
                }

                return a.index - b.index;
            }

            case 10 -> {
                var a = (PriorityItem) a1;
                var b = (PriorityItem) b1;

                // Higher priority comes first, and equal priorities fall back to lower sequence
                // first.
                int diff = b.priority - a.priority;

                if (diff == 0) {
                    diff = a.sequence - b.sequence;
                }

                return diff;
            }

            case 11 -> {
                var a = (IndexState) a1;
                var b = (IndexState) b1;

                // Ascending by position.
                return a.position - b.position;
            }

            case 12 -> {
                // The Booleans are compared as their strings "true" and "false" through
                // Comparisons.compareValues.
                return Comparisons.compareValues(String.valueOf(((Boolean) a1).booleanValue()),
                        String.valueOf(((Boolean) b1).booleanValue()));
            }

            case 13 -> {
                return Comparisons.compareValues(((ads_mobile_sdk.p9) a1).w(),
                        ((ads_mobile_sdk.p9) b1).w());
            }

            case 14 -> {
                // Compares toString() forms. A null argument is passed on as null, not as the text
                // "null". Kinds 16 and 17 do the same.
                return Comparisons.compareValues(a1 != null ? a1.toString() : null,
                        b1 != null ? b1.toString() : null);
            }

            case 15 -> {
                // The arguments are swapped, giving descending order of a.a.f().
                return Comparisons.compareValues(((ads_mobile_sdk.pw2) b1).a.a.f(),
                        ((ads_mobile_sdk.pw2) a1).a.a.f());
            }

            case 16 -> {
                return Comparisons.compareValues(a1 != null ? a1.toString() : null,
                        b1 != null ? b1.toString() : null);
            }

            case 17 -> {
                return Comparisons.compareValues(a1 != null ? a1.toString() : null,
                        b1 != null ? b1.toString() : null);
            }

            case 18 -> {
                var a = ((Map.Entry) a1).getKey();
                var b = ((Map.Entry) b1).getKey();

                // String.valueOf turns a null key into the text "null". Kinds 19 and 21 instead
                // cast the keys and pass null through.
                return Comparisons.compareValues(String.valueOf(a), String.valueOf(b));
            }

            case 19 -> {
                return Comparisons.compareValues((String) ((Map.Entry) a1).getKey(),
                        (String) ((Map.Entry) b1).getKey());
            }

            case 20 -> {
                // The lengths are swapped, so longer strings come first.
                return Comparisons.compareValues(((String) b1).length(), ((String) a1).length());
            }

            case 21 -> {
                return Comparisons.compareValues((String) ((Map.Entry) a1).getKey(),
                        (String) ((Map.Entry) b1).getKey());
            }

            case 22 -> {
                Object left = a1;
                Object right = b1;

                // Values of different kinds are ordered by MathUtil2.compareKinds. Only values of
                // the same kind compare by content, where ordinals 0 to 3 are read as Boolean,
                // String, Long and Double.
                int leftIdx = MathUtil.kindOf(left);
                int rightIdx = MathUtil.kindOf(right);

                if (leftIdx == rightIdx) {
                    return switch (MathUtil2.ordinalOf(leftIdx)) {
                        case 0 -> ((Boolean) left).compareTo((Boolean) right);
                        case 1 -> ((String) left).compareTo((String) right);
                        case 2 -> ((Long) left).compareTo((Long) right);
                        case 3 -> ((Double) left).compareTo((Double) right);
                        default -> throw null;
                    };
                }

                return MathUtil2.compareKinds(leftIdx, rightIdx);
            }

            case 23 -> {
                var a = (String) ((Map.Entry) a1).getKey();
                var b = (String) ((Map.Entry) b1).getKey();

                // The key's own compareTo is called, so a null key in a1 throws
                // NullPointerException.
                return a.compareTo(b);
            }

            default -> {
                var a = (Long) a1;
                var b = (Long) b1;

                return Long.compare(a, b);
            }
        }
    }
}
