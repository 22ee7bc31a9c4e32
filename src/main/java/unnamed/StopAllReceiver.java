/*
 * One-shot broadcast receiver: on any broadcast it calls initialize on every registered
 * ManagedApp, then unregisters itself from the context it was built with.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class StopAllReceiver extends BroadcastReceiver {

   public final Context context;

   public static final AtomicReference instance = new AtomicReference();

   public StopAllReceiver(Context context) {
      this.context = context;
   }

   @Override
   public final void onReceive(Context receiverContext, Intent intent) {
      // The registry lock is held for the whole walk, so other holders of the same lock cannot
      // change the instance map mid-iteration.
      synchronized(ManagedApp.lock) {
         Iterator<ManagedApp> iterator = ((Iterable<ManagedApp>) (MapValues) ManagedApp.instances.values()).iterator();

         while(iterator.hasNext()) {
            ManagedApp app = iterator.next();
            app.initialize();
         }
      }

      this.context.unregisterReceiver(this);
   }
}
