/*
 * Abstract base that offers only a way to register a ResultCallback.
 */
package unnamed;

import com.google.android.gms.common.api.ResultCallback;

public abstract class PendingResultBase {
    public abstract void setResultCallback(ResultCallback resultCallback);
}
