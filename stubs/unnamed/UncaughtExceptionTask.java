package unnamed;

// Stand-in for renamed library internals (firebase) used by MultiRoleAdapter; members as their callers use them.
public class UncaughtExceptionTask implements Runnable {
    public UncaughtExceptionTask() {
    }

    public UncaughtExceptionTask(CrashController p0, long p1, Throwable p2, Thread p3, SettingsSource p4) {
    }

    public void run() {
    }
}
