/*
 * A named string constant that also serves as a callback. kind decides how accept sends value over
 * a binder and how toString prints it; the six static constants use kinds 0 and 1. For kind 4,
 * accept writes a callback stub, the value, the client's binder token and its context bundle, then
 * sends transaction 5024. Every other kind writes a completion stub, the value, an empty string
 * and null, then sends transaction 11.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public final class StatusCode implements MatchCallback, BiCallback {

	static public final StatusCode TINK_PREFIX      = new StatusCode(  "TINK",  0);
	static public final StatusCode CRUNCHY_PREFIX   = new StatusCode("CRUNCHY", 0);
	static public final StatusCode NO_PREFIX        = new StatusCode("NO_PREFIX", 0);

	static public final StatusCode ENABLED_STATE    = new StatusCode("ENABLED", 1);
	static public final StatusCode DISABLED_STATE   = new StatusCode("DISABLED", 1);
	static public final StatusCode DESTROYED_STATE  = new StatusCode("DESTROYED", 1);

	public final int kind;
	public final String value;

	public StatusCode(final String value0, final int kind0) {
		kind = kind0;
		value = value0;
	}

	@Override
	public void accept(Object arg, Object arg2) {
		final String value = this.value;
		final CompletionListener listener = (CompletionListener) arg2;
		switch (kind) {
			case 4: {
				final ServiceClient client = (ServiceClient) arg;
				CallbackStub callback = new CallbackStub(1, listener);
				try {
					ServiceProxy proxy = (ServiceProxy) client.getService();
					ClientContext context = client.settings.context;
					IBinder token = (IBinder) context.binderToken;
					Bundle extras = context.toBundle();
					Parcel parcel = proxy.newInterfaceParcelByVersion();
					ParcelCompat.writeBinder(parcel, callback);
					parcel.writeString(value);
					parcel.writeStrongBinder(token);
					ParcelCompat.writeBundle(parcel, extras);
					proxy.transactVoidByVersion(parcel, 5024);
				} catch (SecurityException e) {
					int code = 4;
					// A SecurityException during the call is reported to the listener as an
					// ApiException with status code 4 instead of being thrown.
					listener.setException(new ApiException(new Status(code, StatusCodes.statusCodeName(code), null, null)));
				}
				break;
			}
			default: {
				RemoteClient remoteClient = (RemoteClient) arg;
				CompletionStub stub = new CompletionStub(listener);
				BinderConnection objectBinder = (BinderConnection) remoteClient.getService();
				Parcel parcel = objectBinder.newInterfaceParcelByVersion();
				ParcelReader.writeBinder(parcel, stub);
				parcel.writeString(value);
				parcel.writeString("");
				parcel.writeString(null);
				objectBinder.transactVoidByVersion(parcel, 11);
				break;
			}
		}
	}

	@Override
	public Object getResult() {
		return this;
	}

	@Override
	public boolean handleMatch(CharSequence csq, int start, int end, CodepointTable codepointTable) {
		if (TextUtils.equals(csq.subSequence(start, end), value)) {
			// On a match, bits 0–1 of lazyState are kept, bit 2 is set and the higher bits are
			// cleared, so 11 becomes 7. The method returns false on a match and true otherwise.
			codepointTable.lazyState = (codepointTable.lazyState & 3) | 4;
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Kinds 0 and 1, which all the static constants use, print the bare value. Kind 3 wraps it
		// in angle brackets, so "X" prints as "<X>". Any other kind falls back to Object.toString.
		final int fl = kind;
		switch (fl) {
			case 0:
			case 1: {
				return value;
			}
			case 3: {
				return '<' + value + '>';
			}
		}
		return super.toString();
	}
}
