/*
 * Single shared holder of a current HeldValue. getCurrent reads it atomically and falls back to
 * the shared DEFAULT until a value is stored.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class ReferenceHolder {
    
    public static final ReferenceHolder INSTANCE = new ReferenceHolder();

    public static final HeldValue DEFAULT = new HeldValue();
    
    public final AtomicReference<HeldValue> current = new AtomicReference<HeldValue>();

    public final HeldValue getCurrent() {
        HeldValue ret = current.get();
        return ret == null? DEFAULT: ret;
    }

}
