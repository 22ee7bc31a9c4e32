/*
 * Ties an observer entry to lifecycle events for one target state. On the matching "up" event it
 * adds the entry to the registry's list and runs the registry's runnable. On the matching "down"
 * event it removes the entry and runs the runnable again. ON_DESTROY always removes the entry
 * through removeObserver.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public final class LifecycleRunnableObserver implements EventDispatcher {
    public final ObserverRegistry holder;
    public final LifecycleState event;
    public final ObserverEntry observer;

    public LifecycleRunnableObserver(ObserverRegistry holder, LifecycleState event, ObserverEntry observer) {
        this.holder = holder;
        this.event = event;
        this.observer = observer;
    }

    @Override
    public final void dispatch(LifecycleSource eventSource, LifecycleEvent eventType) {
        ObserverRegistry registry = this.holder;
        Runnable data = registry.runnable;
        CopyOnWriteArrayList observers = registry.observers;

        int ordinal = this.event.ordinal();
        // Target ordinal 2 maps to ON_CREATE, 3 to ON_START and 4 to ON_RESUME; any other ordinal
        // gives null, so no event adds the entry.
        final LifecycleEvent creqa = ordinal != 2 ? (ordinal != 3 ? (ordinal != 4 ? null : LifecycleEvent.ON_RESUME) : LifecycleEvent.ON_START) : LifecycleEvent.ON_CREATE;

        ObserverEntry entry = this.observer;
        if(eventType == creqa) {
            observers.add(entry);
            data.run();
            return;
        }

        LifecycleEvent crdest = LifecycleEvent.ON_DESTROY;
        // This check comes before the "down" mapping. For ordinal 2, whose down event is
        // ON_DESTROY, removal therefore goes through removeObserver and the runnable is not run.
        if(eventType == crdest) {
            registry.removeObserver(entry);
            return;
        }

        ordinal = this.event.ordinal();
        LifecycleEvent creqa2 = null;
        // Ordinal 3 leaves on ON_STOP and ordinal 4 on ON_PAUSE; other ordinals have no down
        // event.
        if(ordinal != 2) {
            if(ordinal == 3) {
                creqa2 = LifecycleEvent.ON_STOP;
            }
            else if(ordinal == 4) {
                creqa2 = LifecycleEvent.ON_PAUSE;
            }
        }
        else {
            creqa2 = crdest;
        }

        if(eventType == creqa2) {
            observers.remove(entry);
            data.run();
        }
    }
}
