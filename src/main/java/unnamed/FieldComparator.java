/*
 * Compares MapEntry objects by one field chosen by mode, multiplying by the inherited direction so
 * that a negative direction reverses the order. Ties, and any mode outside 1 to 5, fall through to
 * ComparatorNode's compareFields. compare casts both arguments to MapEntry for modes 1 to 5 and
 * defers to ComparatorNode otherwise.
 */
package unnamed;

public final class FieldComparator extends ComparatorNode {
    public final int mode;

    public FieldComparator(int i) {
        super(0);
        this.mode = i;
    }

    @Override
    public int compareFields(MapEntry entry, MapEntry other) {
        int i;
        int i2;
        int i3;
        switch (this.mode) {
            case 1:
                // Mode 1 reads rankDesc for both entries when direction is negative and rankAsc
                // otherwise, and still multiplies by direction; for example, direction -1 with
                // rankDesc 2 and 5 gives -1*(2-5)=3.
                int i4 = this.direction;
                if (i4 < 0) {
                    i = entry.rankDesc;
                } else {
                    i = entry.rankAsc;
                }
                if (i4 < 0) {
                    i2 = other.rankDesc;
                } else {
                    i2 = other.rankAsc;
                }
                if (i == i2) {
                    return super.compareFields(entry, other);
                }
                return this.direction * (i - i2);
            case 2:
                String str = entry.name;
                String str2 = other.name;
                boolean isNullOrEmpty = CommonUtils.isNullOrEmpty(str);
                boolean isNullOrEmpty2 = CommonUtils.isNullOrEmpty(str2);
                // Null or empty names are caught here, before compareToIgnoreCase, which would
                // throw on a null receiver or argument; the direction factor also puts unnamed
                // entries first when direction is negative.
                if (isNullOrEmpty || isNullOrEmpty2) {
                    // entries without a name sort after named ones
                    if (isNullOrEmpty && isNullOrEmpty2) {
                        i3 = 0;
                    } else {
                        if (isNullOrEmpty) {
                            i3 = 1;
                        } else {
                            i3 = -1;
                        }
                    }
                    return this.direction * i3;
                }
                // The comparison ignores case, so "abc" and "ABC" tie and go to the inherited
                // comparison.
                int compareToIgnoreCase = str.compareToIgnoreCase(str2);
                if (compareToIgnoreCase == 0) {
                    return super.compareFields(entry, other);
                }
                return this.direction * compareToIgnoreCase;
            case 3:
                int i5 = entry.order;
                int i6 = other.order;
                if (i5 == i6) {
                    return super.compareFields(entry, other);
                }
                return this.direction * (i5 - i6);
            case 4:
                int i7 = entry.score;
                int i8 = other.score;
                if (i7 == i8) {
                    return super.compareFields(entry, other);
                }
                // Mode 4 subtracts in the other order, so with a positive direction higher scores
                // come first: scores 10 and 7 give 7-10=-3.
                return this.direction * (i8 - i7);
            case 5:
                int i9 = entry.scoreGroup;
                int i10 = other.scoreGroup;
                if (i9 != i10) {
                    // Mode 5 orders by scoreGroup, higher first, and within an equal group by
                    // score, higher first.
                    return this.direction * (i10 - i9);
                }
                int i11 = entry.score;
                int i12 = other.score;
                if (i11 == i12) {
                    return super.compareFields(entry, other);
                }
                // This score step is not multiplied by direction, so a negative direction reverses
                // the group order but not the score order inside a group: equal groups with scores
                // 4 and 9 give 9-4=5.
                return i12 - i11;
            default:
                return super.compareFields(entry, other);
        }
    }

    @Override
    public int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 1:
                return compareFields((MapEntry) obj, (MapEntry) obj2);
            case 2:
                return compareFields((MapEntry) obj, (MapEntry) obj2);
            case 3:
                return compareFields((MapEntry) obj, (MapEntry) obj2);
            case 4:
                return compareFields((MapEntry) obj, (MapEntry) obj2);
            case 5:
                return compareFields((MapEntry) obj, (MapEntry) obj2);
            default:
                return super.compare(obj, obj2);
        }
    }
}
