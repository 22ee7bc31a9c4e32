/*
 * Binder stub for the location status callback interface. On transaction code 1 it reads a Status
 * and then a Location from the parcel, in that order, finishes reading, and passes both along with
 * the callback to SqrtTable.deliverResult. It returns false for any other code.
 */
package unnamed;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public final class LocationStatusCallbackStub extends SpriteNode {
    public final CompletionListener callback;

    public LocationStatusCallbackStub(CompletionListener callbackIn) {
        super("com.google.android.gms.location.internal.ILocationStatusCallback", 5);
        this.callback = callbackIn;
    }

    @Override
    public final boolean handleTransaction(Parcel data, int code) {
        if(code == 1) {
            Status status = (Status) ParcelReader.readParcelable(data, Status.CREATOR);
            Location location = (Location) ParcelReader.readParcelable(data, Location.CREATOR);
            ParcelReader.finishReading(data);
            SqrtTable.deliverResult(status, location, this.callback);
            return true;
        }
        return false;
    }
}
