/*
 * Binder interface for receiving a list of purchases; the default implementation ignores the list.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface PurchaseCallback extends IInterface {
    default void onPurchasesResult(List purchases) throws RemoteException {}
}
