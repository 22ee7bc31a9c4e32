package unnamed;

import android.os.RemoteException;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class LogChannel {
    public void log(String p0, RemoteException p1, String p2) {
    }

    public void log(String p0, String p1) {
    }

    public void log(String p0, String p1, long p2, String p3) {
    }

    public void log(String p0, String p1, long p2, long p3) {
    }

    public void log(String p0, int p1, String p2) {
    }
}
