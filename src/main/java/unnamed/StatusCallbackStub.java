/*
 * Binder stub for the IStatusCallback interface. On transaction code 1 it reads a Status from the
 * incoming parcel, checks that no data remains, and completes the listener with that status and
 * the stored Boolean value.
 */
package unnamed;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public final class StatusCallbackStub extends SpriteNode {
    public final CompletionListener callback;
    public final Object value;
    public StatusCallbackStub(Boolean bool, CompletionListener listener) {
        super("com.google.android.gms.common.api.internal.IStatusCallback", 1);
        this.value = bool;
        this.callback = listener;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2) {
        // Any other code returns false and is left unhandled.
        if (i != 1) {
            return false;
        }
        Status status = (Status) ParcelUtil.createTypedObject(parcel, Status.CREATOR);
        ParcelUtil.enforceNoDataAvail(parcel);
        SqrtTable.completeTask(status, this.value, this.callback);
        return true;
    }
}
