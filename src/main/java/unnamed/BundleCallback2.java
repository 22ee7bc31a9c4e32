/*
 * Callback, also a SignalProvider, that receives a Bundle together with a Continuation and returns
 * an Object.
 */
package unnamed;

import android.os.Bundle;

public interface BundleCallback2 extends SignalProvider {
    Object onBundleReady(Bundle result, Continuation next);
}
