/*
 * Pairs a t7 key with a Play services Feature as a value object: equals tests both fields through
 * ht.i, hashCode combines both, and toString labels them "key" and "feature" through an o81.
 */
package unnamed;

import com.google.android.gms.common.Feature;

import java.util.Arrays;

public final class FeatureKey {
	public final t7 key;
	public final Feature feature;

	public FeatureKey(t7 key, Feature feature) {
		this.key = key;
		this.feature = feature;
	}

	@Override
	public final boolean equals(Object o) {
		if (o != null && o instanceof FeatureKey) {
			FeatureKey that = (FeatureKey) o;
			return ht.i(this.key, that.key)
					&& ht.i(this.feature, that.feature);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Arrays.hashCode accepts null elements, so a null key or feature hashes without error;
		// any field added to equals must also be added here.
		return Arrays.hashCode(new Object[]{key, feature});
	}

	@Override
	public final String toString() {
		o81 composer = new o81(this);
		composer.g(key, "key");
		composer.g(feature, "feature");
		return composer.toString();
	}
}
