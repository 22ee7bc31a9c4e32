/*
 * Binder stub for the ITriggerUrisCallback interface. Transaction code 2 reads a typed list of
 * zzoh from the incoming parcel, checks through ParcelReader that the parcel was fully read, and
 * passes the list to onPurchasesResult. onPurchasesResult stores the list in the shared
 * AtomicReference and wakes all threads waiting on that reference's monitor. Other codes return
 * false.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.measurement.internal.zzoh;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class TriggerUrisCallbackStub extends TypedStub implements PurchaseCallback {
    public final AtomicReference result;

    public TriggerUrisCallbackStub(ContextHolder contextHolder, AtomicReference atomicReference) {
        super("com.google.android.gms.measurement.internal.ITriggerUrisCallback");
        this.result = atomicReference;
    }

    @Override
    public final boolean zza(int i, Parcel parcel, Parcel parcel2, int i2) {
        if (i != 2) {
            return false;
        }
        ArrayList list = parcel.createTypedArrayList(zzoh.CREATOR);
        ParcelReader.checkConsumed(parcel);
        onPurchasesResult(list);
        return true;
    }

    @Override
    public final void onPurchasesResult(List list) {
        AtomicReference atomicReference = this.result;
        // Setting and notifying while holding the reference's own monitor lets a thread waiting on
        // that object see the list once it wakes.
        synchronized (atomicReference) {
            atomicReference.set(list);
            atomicReference.notifyAll();
        }
    }
}
