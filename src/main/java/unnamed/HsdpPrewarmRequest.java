/*
 * Immutable request value holding a target package name, a referrer, extra query parameters and an
 * optional window token, with equality, a hash and a string form over all four.
 */
package unnamed;

import android.os.IBinder;

import java.util.Map;

public final class HsdpPrewarmRequest {

    public final String targetAppPackageName;

    public final String referrer;
    public final Map extraQueryParams;
    public final IBinder windowToken;

    public HsdpPrewarmRequest(String str, String str2, Map map, IBinder iBinder) {
        this.targetAppPackageName = str;
        this.referrer = str2;
        this.extraQueryParams = map;
        this.windowToken = iBinder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The first three fields are compared with equals and must be non-null; only windowToken
        // may be null, and two null tokens count as equal.
        if (obj instanceof HsdpPrewarmRequest) {
            HsdpPrewarmRequest hsdpPrewarmRequest = (HsdpPrewarmRequest) obj;
            if (this.targetAppPackageName.equals(hsdpPrewarmRequest.targetAppPackageName) && this.referrer.equals(hsdpPrewarmRequest.referrer) && this.extraQueryParams.equals(hsdpPrewarmRequest.extraQueryParams)) {
                IBinder iBinder = this.windowToken;
                IBinder iBinder2 = hsdpPrewarmRequest.windowToken;
                return iBinder == null ? iBinder2 == null : iBinder.equals(iBinder2);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the same order as equals, by xor and multiplication by one
        // constant; a null token contributes 0.
        int hashCode = (((((this.targetAppPackageName.hashCode() ^ 1000003) * 1000003) ^ this.referrer.hashCode()) * 1000003) ^ this.extraQueryParams.hashCode()) * 1000003;
        IBinder iBinder = this.windowToken;
        return hashCode ^ (iBinder == null ? 0 : iBinder.hashCode());
    }

    @Override
    public final String toString() {
        // The map and the token are turned into strings first, and String.valueOf turns a null
        // token into the text null instead of throwing.
        String obj = this.extraQueryParams.toString();
        String valueOf = String.valueOf(this.windowToken);
        StringBuilder sb = new StringBuilder("HsdpPrewarmRequest{targetAppPackageName=");
        sb.append(this.targetAppPackageName);
        sb.append(", referrer=");
        StringUtil.appendAll(sb, this.referrer, ", extraQueryParams=", obj, ", windowToken=");
        sb.append(valueOf);
        sb.append("}");
        return sb.toString();
    }
}
