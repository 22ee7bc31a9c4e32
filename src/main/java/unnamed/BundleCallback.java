/*
 * Binder-style callback (extends IInterface) that hands a Bundle to its receiver.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;

public interface BundleCallback extends IInterface
{
	void deliver( Bundle data );
}
