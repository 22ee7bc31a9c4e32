/*
 * Delays and moves profile writing off the main thread in three steps chained by kind. Kind 0
 * posts kind 1 to the main looper, kind 1 hands kind 2 to a one-thread executor, and kind 2 writes
 * the profile. The constructor that takes an initializer only keeps the context.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ProfileInstallRunnable implements Runnable {
	public final int kind;
	public final Context context;

	public ProfileInstallRunnable(Context context, int kind) {
		this.kind = kind;
		this.context = context;
	}

	public ProfileInstallRunnable(ProfileInstallerInitializer initializer, Context context) {
		kind = 0;
		this.context = context;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				final Context appContext = context;
				Handler handler;
				int i = Build.VERSION.SDK_INT;
				if (i >= 28) {
					// From API 28 the main-looper handler is created as async.
					handler = HandlerApi28.createAsync(Looper.getMainLooper());
				} else {
					Looper l = Looper.getMainLooper();
					handler = new Handler(l);
				}
				Random random = new Random();
				// nextInt(1000) returns 0 to 999, so the total delay falls between 5000 and 5999
				// ms.
				int randomDelay = random.nextInt(Math.max(1000, 1));
				long initialDelay = 5000;

				Runnable runnable = new ProfileInstallRunnable(appContext, 1);
				handler.postDelayed(runnable, (initialDelay + randomDelay));
				break;
			case 1:
				// With no core threads, at most one thread and an unbounded queue, the executor
				// starts a single worker for the task, and that worker ends once it is idle.
				ThreadPoolExecutor executor = new ThreadPoolExecutor(
						0, 1,
						0L,
						TimeUnit.MILLISECONDS,
						new LinkedBlockingQueue<Runnable>()
				);

				Runnable delegateRunnable = new ProfileInstallRunnable(context, 2);

				executor.execute(delegateRunnable);
				break;
			default:
				ProfileWriter.writeProfile(context, new SimpleExecutor(1), ProfileWriter.DEFAULT_CALLBACK, false);
				break;
		}
	}
}
