package androidx.work;

import java.util.UUID;

// Stand-in for library internals (androidx.work) that the mixed classes reach; members as their callers use them.
public class ListenableWorker {
    public <T> T getForegroundInfoAsync() {
        return null;
    }

    public UUID getId() {
        return null;
    }

    public void setRunInForeground(boolean p0) {
    }

    public <T> T startWork() {
        return null;
    }
}
