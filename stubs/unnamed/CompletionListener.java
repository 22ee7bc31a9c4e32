package unnamed;

import com.google.android.gms.common.api.ApiException;

// Stand-in for renamed library internals (gms-base) that the mixed classes reach; members as their callers use them.
public class CompletionListener {
    public void complete(Boolean p0) {
    }

    public void setException(ApiException p0) {
    }
}
