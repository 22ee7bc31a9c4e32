/*
 * Records a failed completion with its cause and a handled flag that can go from 0 to 1 only once.
 * makeHandled uses compare-and-set through the field updater, so among concurrent callers only the
 * first gets true.
 */
package continuation;

import continuation.runtime.DefaultConstructorMarker;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class CompletedExceptionally{
    private static final AtomicIntegerFieldUpdater handledUpdater = AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally.class, "_handled");
    public final Throwable cause;
    private volatile int _handled;
    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
        this._handled = handled ? 1: 0;
    }
    public final boolean isHandled() {
        return handledUpdater.get(this) != 0;
    }
    public final boolean makeHandled() {
        return handledUpdater.compareAndSet(this, 0, 1);
    }
    /**
     * Bit 2 of mask forces handled to false; other bits and the marker are ignored.
     */
    public CompletedExceptionally(Throwable cause, boolean handled, int mask, DefaultConstructorMarker marker) {
        this(cause, (mask & 2) != 0 ? false : handled);
    }

    @Override
    public String toString(){
        return (ClassNames.simpleName(this) + "[" + this.cause + ']');
    }
}
