/*
 * Immutable event record that converts to and from zzbh, keeping a name, an origin, a parameter
 * Bundle and two long values. It also formats the origin, name and params for logging.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.zzbf;
import com.google.android.gms.measurement.internal.zzbh;

public final class CacheEvent {
    public final String name;
    public final String origin;
    public final Bundle params;
    public final long timestamp;
    public final long expiryTime;

    /**
     * Parameter order differs from field order: the two longs come first, then params, name and
     * origin.
     */
    public CacheEvent(long timestamp, long expiryTime,  Bundle params, String name, String origin) {
        this.name = name;
        this.origin = origin;
        this.params = params;
        this.timestamp = timestamp;
        this.expiryTime = expiryTime;
    }

    public static CacheEvent fromMeasurement(zzbh measurement) {
        String name = measurement.f;
        String origin = measurement.h;
        Bundle params = measurement.g.C();
        return new CacheEvent(measurement.i, measurement.j, params, name, origin);
    }

    public final zzbh toEvent() {
        String x = this.name;
        Bundle bundle = this.params;
        // Copying the Bundle keeps the returned event from sharing this record's Bundle instance,
        // so later changes to one do not show in the other.
        Bundle bundle2 = new Bundle(bundle);

        return new zzbh(x, new zzbf(bundle2), this.origin, this.timestamp, this.expiryTime);
    }

    @Override
    public final String toString() {
        String obj = this.params.toString();
        String str = this.origin;
        int length = String.valueOf(str).length();

        // Capacity is exact: 13 counts "origin=" plus ",name=", and 8 counts ",params=". Origin
        // "app", name "e" and params "{}" give 3+13+1+8+2 = 27, the length of
        // "origin=app,name=e,params={}". params must be non-null here.
        StringBuilder sb = new StringBuilder(length + 13 + String.valueOf(this.name).length() + 8 + obj.length());
        sb.append("origin=");
        sb.append(str);
        sb.append(",name=");
        String str2 = this.name;
        sb.append(str2);
        sb.append(",params=");
        sb.append(obj);

        return sb.toString();
    }
}
