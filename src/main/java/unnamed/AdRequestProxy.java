/*
 * Client-side binder proxy that sends one request parcel and a callback binder to a remote service
 * as a synchronous transaction and surfaces any remote exception to the caller.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdRequestProxy extends AbstractRemoteProxy implements AdRequestService {

	public final void transactRequest(ads_mobile_sdk.am0 adRequestParcel, ads_mobile_sdk.rz3 responseCallbackBinder)
			throws RemoteException {

		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(this.descriptor);

		int marker = ParcelHelper.MARKER;
		// The 1 marks the following parcelable as present, the usual Binder layout for a non-null
		// parcelable argument.
		data.writeInt(1);

		adRequestParcel.writeToParcel(data, 0);
		data.writeStrongBinder(responseCallbackBinder);

		Parcel reply = Parcel.obtain();
		try {
			int transactionCode = 8;
			this.remote.transact(transactionCode, data, reply, 0);
			reply.readException();

		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public AdRequestProxy(IBinder binder, String descriptor, int code) {
		super(binder, descriptor, code);
	}
}
