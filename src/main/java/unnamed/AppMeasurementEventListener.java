/*
 * Adapts a measurement delegate to the event sink interface: each event is passed on unchanged,
 * and the sink id is the delegate's identity hash.
 */
package unnamed;

import android.os.Bundle;

public final class AppMeasurementEventListener extends EventSinkBase {
    public final MeasurementDelegate delegate;

    public AppMeasurementEventListener(MeasurementDelegateBase delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int getId() {
        // Two listeners that wrap the same delegate object report the same id.
        return System.identityHashCode(this.delegate);
    }

    @Override
    public final void onEvent(String eventOrigin, String eventName, Bundle params, long timestamp) {
        ((com.google.android.gms.measurement.internal.d) this.delegate).a(eventOrigin, eventName, params, timestamp);
    }
}
