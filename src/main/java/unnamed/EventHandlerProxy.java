/*
 * Binder proxy that forwards events to a remote handler and queries the handler's version, using
 * call code 1 for events and call code 2 for the version.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public final class EventHandlerProxy extends AbstractRemoteProxy implements EventHandler {
    public EventHandlerProxy(final IBinder iBinder) {
        super(iBinder, "com.google.android.gms.measurement.api.internal.IEventHandlerProxy", 7);
    }

    @Override
    public final void onEvent(final String origin, final String eventName, final Bundle params, final long timestamp) {
        // Fields are written as origin, event name, params bundle and timestamp. Parcels are read
        // positionally, so changing this order breaks the remote side's reading of the call.
        final Parcel parcel = this.newInterfaceParcelByVersion();
        parcel.writeString(origin);
        parcel.writeString(eventName);
        ParcelReader.writeParcelable(parcel, params);
        parcel.writeLong(timestamp);
        this.transactVoidByVersion(parcel, 1);
    }

    @Override
    public final int getHandlerVersion() {
        final Parcel reply = this.transactWithRecycle(this.newInterfaceParcelByVersion(), 2);
        final int version = reply.readInt();
        // The reply is recycled right after its single int is read, so it must not be read again.
        reply.recycle();
        return version;
    }
}
