/*
 * Immutable record that pairs a safe-parcelable object with a tag string and the long given as
 * timeMillis, all fixed at construction.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class SafeParcelHolder {
    public final AbstractSafeParcelable parcelable;
    public final String tag;
    public final long timeMillis;

    public SafeParcelHolder(AbstractSafeParcelable parcelable, String tag, long timeMillis) {
        this.parcelable = parcelable;
        this.tag = tag;
        this.timeMillis = timeMillis;
    }
}
