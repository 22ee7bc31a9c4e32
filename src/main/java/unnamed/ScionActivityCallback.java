/*
 * A task that, when run, reports one activity lifecycle event to the service's listener.
 * callbackType 0 to 3 mean started, resumed, paused and stopped, and any other value means
 * destroyed. The constructor hands the holder's delegate, as a ScionService, and true to the base
 * task.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.internal.measurement.zzdd;

public final class ScionActivityCallback
extends AbstractTask {
    public final int callbackType;
    public final Activity activity;
    public final ScionHolder holder;

    public ScionActivityCallback(ScionHolder delegate, Activity activity, int cbType) {
        super((ScionService)delegate.delegate, true);
        this.callbackType = cbType;
        this.activity = activity;
        this.holder = delegate;
    }

    @Override
    public final void execute() {
        switch (this.callbackType) {
            case 0: {
                // The listener is read when the task runs, not when it is built, and it must be
                // non-null by then.
                ScionListener listener = ((ScionService)this.holder.delegate).listener;
                NullChecks.checkNotNull(listener);
                // Each branch passes zzdd.a of the activity and the base task's bundle.
                listener.onActivityStartedByScionActivityInfo(zzdd.a(this.activity), this.bundle);
                return;
            }
            case 1: {
                ScionListener listener = ((ScionService)this.holder.delegate).listener;
                NullChecks.checkNotNull(listener);
                listener.onActivityResumedByScionActivityInfo(zzdd.a(this.activity), this.bundle);
                return;
            }
            case 2: {
                ScionListener listener = ((ScionService)this.holder.delegate).listener;
                NullChecks.checkNotNull(listener);
                listener.onActivityPausedByScionActivityInfo(zzdd.a(this.activity), this.bundle);
                return;
            }
            case 3: {
                ScionListener listener = ((ScionService)this.holder.delegate).listener;
                NullChecks.checkNotNull(listener);
                listener.onActivityStoppedByScionActivityInfo(zzdd.a(this.activity), this.bundle);
                return;
            }
            // Any type other than 0 to 3, not only 4, reports destroyed.
            default: {
                ScionListener listener = ((ScionService)this.holder.delegate).listener;
                NullChecks.checkNotNull(listener);
                listener.onActivityDestroyedByScionActivityInfo(zzdd.a(this.activity), this.bundle);
                return;
            }
        }
    }
}
