/*
 * Relays two Activity lifecycle events to the rr1 given at construction: a resumed activity
 * triggers observer.b() and a paused one triggers observer.a(). The other callbacks do nothing
 * beyond their getClass() calls, which throw NullPointerException if the framework passes a null
 * argument.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {
	  public final rr1 observer;

   public ActivityLifecycleObserver(rr1 observer) {
	   // Rejects a null observer here, at construction, rather than at the first resume or pause.
	   observer.getClass();
	   this.observer = observer;
   }

   @Override
   public final void onActivityStopped(Activity activity) {
      activity.getClass();
   }

   @Override
   public final void onActivityStarted(Activity activity) {
      activity.getClass();
   }

   @Override
   public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
      activity.getClass();
      bundle.getClass();
   }

   @Override
   public final void onActivityResumed(Activity activity) {
      activity.getClass();
      this.observer.b();
   }

   @Override
   public final void onActivityPaused(Activity activity) {
      activity.getClass();
      this.observer.a();
   }

   @Override
   public final void onActivityDestroyed(Activity activity) {
      activity.getClass();
   }

   @Override
   public final void onActivityCreated(Activity activity, Bundle bundle) {
      activity.getClass();
   }
}
