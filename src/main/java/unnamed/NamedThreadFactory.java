/*
 * Thread factory whose naming scheme is fixed by the constructor through kind. Kind 0 wraps each
 * runnable in WrappedRunnable and names the thread with a bracketed index counted from 0. Kind 1
 * names threads with a prefix and a counter from 1, and kind 2 builds plain threads itself with a
 * counter from 1. The counter is atomic, so concurrent newThread calls get distinct numbers.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final Object delegate;
    public final AtomicInteger counter;

    public NamedThreadFactory(BillingConnection connection) {
        this.kind = 1;
        this.delegate = Executors.defaultThreadFactory();
        this.counter = new AtomicInteger(1);
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                WrappedRunnable wrapped = new WrappedRunnable(runnable, 3);
                Thread thread = ((ThreadFactory) this.delegate).newThread(wrapped);
                int index = this.counter.getAndIncrement();
                // Sizes the StringBuilder exactly, since the fixed prefix and closing bracket take
                // 15 characters; for example, index 12 gives capacity 17.
                int digits = String.valueOf(index).length();
                thread.setName(new StringBuilder(digits + 15).append("GAC_Transform[").append(index).append("]").toString());
                return thread;
            }
            case 1: {
                Thread thread = ((ThreadFactory) this.delegate).newThread(runnable);
                thread.setName("PlayBillingLibrary-" + this.counter.getAndIncrement());
                return thread;
            }
            default: {
                return new Thread(runnable, "JavaScriptSandbox Thread #" + this.counter.getAndIncrement());
            }
        }
    }

    /**
     * The counter starts at 0 here, unlike in the other constructors, so the first transform
     * thread gets index 0.
     */
    public NamedThreadFactory() {
        this.kind = 0;
        this.counter = new AtomicInteger();
        this.delegate = Executors.defaultThreadFactory();
    }

    public NamedThreadFactory(SandboxHost host) {
        this.kind = 2;
        this.delegate = host;
        this.counter = new AtomicInteger(1);
    }
}
