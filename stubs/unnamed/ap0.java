package unnamed;

import android.os.IBinder;
import android.os.IInterface;

// Stand-in for renamed library internals (unidentified library) used by ConsoleStub; members as their callers use them.
public interface ap0 extends IInterface {
    String Zo = null;

    default IBinder asBinder() { return null; }
}
