/*
 * Adapts android.util.CloseGuard to the CloseGuardCompat contract, so callers open the guard when
 * a resource is acquired, close it when released, and call warnIfOpen to report a resource that
 * was opened and never closed.
 */
package unnamed;

import android.util.CloseGuard;

public final class CloseGuardHelper implements CloseGuardCompat {
    public final CloseGuard closeGuard = new CloseGuard();

    @Override // unnamed.CloseGuardCompat
    public final void warnIfOpen() {
        this.closeGuard.warnIfOpen();
    }

    @Override // unnamed.CloseGuardCompat
    public final void open() {
        // The string passed to CloseGuard.open names the method the warning tells the caller to
        // invoke.
        this.closeGuard.open("close");
    }

    @Override // unnamed.CloseGuardCompat
    public final void close() {
        this.closeGuard.close();
    }
}
