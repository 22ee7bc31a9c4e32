/*
 * Immutable pair of a required user agent string and a list of used dates, with value equality, a
 * matching hash and a string form.
 */
package unnamed;

import java.util.ArrayList;

public final class HeartBeatResult {
    public final String userAgent;
    public final ArrayList usedDates;
    public HeartBeatResult(String str, ArrayList arrayList) {
        // A null user agent is rejected: ErrorUtil.nullPointer is called, and throw null then
        // raises a NullPointerException, so an instance never holds a null userAgent; usedDates is
        // not checked.
        if (str != null) {
            this.userAgent = str;
            this.usedDates = arrayList;
        } else {
            ErrorUtil.nullPointer("Null userAgent");
            throw null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof HeartBeatResult) {
            HeartBeatResult other = (HeartBeatResult) obj;
            if (this.userAgent.equals(other.userAgent) && this.usedDates.equals(other.usedDates)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode();
    }

    @Override
    public final String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
