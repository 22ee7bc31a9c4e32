package unnamed;

import java.util.Arrays;

/**
 * Holder of parallel tag and object arrays; the shared EMPTY instance has zero-length arrays and
 * is created with mutable false.
 */
public final class ObjectArrayHolder {
   public  static final ObjectArrayHolder EMPTY;
   public  final int[] tags;
   public  final Object[] objects;
   public  boolean mutable;
   public  int sizeMarker = -1;

    public ObjectArrayHolder(int[] tags, Object[] objects, boolean mutable) {
        this.tags = tags;
        this.objects = objects;
        this.mutable = mutable;
    }

    static {
        int[] iArr = new int[0];
        Object[] objArr = new Object[0];
        EMPTY = new ObjectArrayHolder(iArr, objArr, false);
    }

	// Instances compare equal when their tags and objects match.
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ObjectArrayHolder)) {
			return false;
		}
		ObjectArrayHolder other = (ObjectArrayHolder) obj;
		return Arrays.equals(tags, other.tags) && Arrays.equals(objects, other.objects);
	}

	@Override
	public final int hashCode() {
		// A constant hash keeps hashCode consistent with equals, so every instance falls in the
		// same hash bucket.
		return 506991;
	}
}
