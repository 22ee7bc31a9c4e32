/*
 * Holds an atomic initialized flag and an atomic attempt counter per instance, plus one
 * StateCallback built with 2 that all instances share.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class StateHolder {
    public static final StateCallback SHARED;

    public final AtomicBoolean initialized;
    public final AtomicInteger attempts;

    static {
        SHARED = new StateCallback(2);
    }
    public StateHolder() {
        this.initialized = new AtomicBoolean();
        this.attempts = new AtomicInteger();
    }
}
