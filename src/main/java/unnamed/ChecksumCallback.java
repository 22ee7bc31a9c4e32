/*
 * Receives APK checksums from PackageManager and reports to the wrapped ResultCallback the
 * lowercase hex of the first checksum whose type is 8. A null list, no such entry, or any
 * exception while reading gives an empty string instead.
 */
package unnamed;

import android.content.pm.ApkChecksum;
import android.content.pm.PackageManager;

import java.util.List;

public final class ChecksumCallback implements PackageManager.OnChecksumsReadyListener {

    public final ResultCallback callback;

    public ChecksumCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
	public final void onChecksumsReady(List list) {
        ResultCallback updateander = callback;
        // Each path returns right after its onResult call, so exactly one result is reported per
        // delivery.
        if (list == null) {
            updateander.onResult("");
            return;
        }
        try {
	        int count = list.size();
	        for (int i=0; i<count; i++) {
	            ApkChecksum checksum = (ApkChecksum)list.get(i);
	            if (checksum.getType() == 8) {
	                String result = HexEncoding.BASE16.lowerCase().encode(checksum.getValue());
	                updateander.onResult(result);
	                return;
	            }
	        }
        } catch (Throwable ign) {
        	// any failure falls through to an empty result
        }
        updateander.onResult("");
    }
}
