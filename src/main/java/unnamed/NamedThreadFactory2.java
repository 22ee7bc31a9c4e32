/*
 * Thread factory that gives every new thread the same fixed name and daemon setting, both set at
 * construction, and returns the threads unstarted.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory2 implements ThreadFactory {
	public final String threadName;
	public final boolean daemon;

	public NamedThreadFactory2(final String threadName0, final boolean daemon0) {
		threadName = threadName0;
		daemon = daemon0;
	}

	@Override
	public
	Thread newThread(final Runnable run) {
		final Thread th;
		(th = new Thread(run, threadName)).setDaemon(daemon);
		return th;
	}
}
