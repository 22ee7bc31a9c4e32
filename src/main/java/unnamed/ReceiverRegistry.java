/*
 * Base BroadcastReceiver sharing, across all subclasses, a static SparseArray of receivers keyed
 * by int and a request-code counter that starts at 1.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.util.SparseArray;

public abstract class ReceiverRegistry extends BroadcastReceiver {
    public static final SparseArray receivers;
    public static int nextRequestCode = 1;

    static {
        SparseArray sparseArray = new SparseArray();
        receivers = sparseArray;
    }
}
