/*
 * Task that registers or unregisters an event-sink listener on the host's measurement proxy when
 * it is executed: action 0 registers, any other value unregisters.
 */
package unnamed;

import java.util.Objects;

public final class MeasurementListenerRegistration extends AbstractTask {
    public final int action;
    public final MeasurementHost measurement;
    public final EventSinkForwarder listener;

    public MeasurementListenerRegistration(MeasurementHost host, EventSinkForwarder eventSinkForwarder, int i) {
        // requireNonNull rejects a null host before the parent sees it; both switch branches
        // assign the same fields, so action matters only in execute.
        super(Objects.requireNonNull(host), true);
        this.action = i;
        switch (i) {
            case 1:
                this.listener = eventSinkForwarder;
                this.measurement = host;
                return;
            default:
                this.listener = eventSinkForwarder;
                this.measurement = host;
                return;
        }
    }

    @Override
    public final void execute() {
        switch (this.action) {
            case 0:
                // The proxy is read when the task executes, not at construction, and it is checked
                // to be non-null before use.
                MeasurementProxy proxy = this.measurement.proxy;
                ScriptHelpers.checkNotNull(proxy);
                proxy.registerOnMeasurementEventListener(this.listener);
                return;
            default:
                MeasurementProxy proxy2 = this.measurement.proxy;
                ScriptHelpers.checkNotNull(proxy2);
                proxy2.unregisterOnMeasurementEventListener(this.listener);
                return;
        }
    }
}
