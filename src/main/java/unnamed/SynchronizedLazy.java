/*
 * Lazy value computed at most once by its supplier, using double-checked locking on the object
 * itself. An UninitializedValue sentinel marks the state before the value is computed.
 */
package unnamed;

import java.io.Serializable;

public final class SynchronizedLazy implements LazyValue, Serializable {
    public Supplier initializer;
    /**
     * This field is volatile so the unlocked fast-path read sees a fully published value.
     */
    public volatile Object value;
    public final Object lock;

    public SynchronizedLazy(Supplier supplier) {
        this.initializer = supplier;
        this.value = UninitializedValue.INSTANCE;
        this.lock = this;
    }

    public final boolean isInitialized() {
        return this.value != UninitializedValue.INSTANCE;
    }

    @Override
    public final Object getValue() {
        Object obj = this.value;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        if (obj != uninitialized) {
            return obj;
        }
        synchronized (this.lock) {
            // The value is read again under the lock because another thread may have set it after
            // the first check.
            obj = this.value;
            if (obj == uninitialized) {
                Supplier operation = this.initializer;
                obj = operation.invoke();
                this.value = obj;
                // Dropping the supplier frees whatever it captured once the value exists.
                this.initializer = null;
            }
        }
        return obj;
    }

    @Override
    public final String toString() {
        // This check comes first so that toString never triggers the computation.
        if (isInitialized()) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
