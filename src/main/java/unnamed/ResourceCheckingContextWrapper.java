/*
 * ContextWrapper base created without a base context. checkResources reads ResourceFlags.level
 * when the context's resources are not a BaseTask.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

public abstract class ResourceCheckingContextWrapper extends ContextWrapper {
    public static final Object EMPTY = null;

    protected ResourceCheckingContextWrapper() {
        // With a null base context, delegated calls need a base context attached first.
        super(null);
    }

    public static void checkResources(Context context) {
        if (!(context.getResources() instanceof BaseTask)) {
            context.getResources();
            int i = ResourceFlags.level;
        }
    }
}
