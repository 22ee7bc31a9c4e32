/*
 * Creates threads from the platform default factory. Each runnable is wrapped in a
 * ThreadSetupRunnable that receives this factory, and each thread is named from the prefix and a
 * running counter.
 */
package unnamed;

import android.os.StrictMode;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class NamedThreadFactory3 implements ThreadFactory {
    /**
     * priority and threadPolicy are not read by newThread. They are reachable by
     * ThreadSetupRunnable through the factory it receives.
     */
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;
    public final String namePrefix;
    /**
     * getAndIncrement is atomic, so threads created concurrently still get distinct numbers,
     * starting at 0.
     */
    public final AtomicLong counter;
    public static final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    public NamedThreadFactory3(String str, int i, StrictMode.ThreadPolicy threadPolicy) {
        this.counter = new AtomicLong();
        this.namePrefix = str;
        this.priority = i;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        ThreadSetupRunnable setupRunnable = new ThreadSetupRunnable(this, 6, runnable);
        Thread threadNewThread = defaultFactory.newThread(setupRunnable);
        String str = this.namePrefix;
        long andIncrement = this.counter.getAndIncrement();
        // The capacity is only a starting size. A prefix of Worker gives the names Worker Thread
        // #0, Worker Thread #1, and so on.
        StringBuilder sb = new StringBuilder(str.length() + 22);
        sb.append(str);
        sb.append(" Thread #");
        sb.append(andIncrement);
        threadNewThread.setName(sb.toString());
        return threadNewThread;
    }
}
