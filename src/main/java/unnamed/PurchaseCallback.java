package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface PurchaseCallback extends IInterface {
    void onPurchasesResult(List purchases) throws RemoteException;
}
