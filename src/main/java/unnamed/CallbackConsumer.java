/*
 * Routes one accepted value to a target chosen by kind. Kind 0 completes a ColorPreset, kind 1
 * flushes the callbacks waiting in RequestRegistry under a string key, kind 2 forwards a
 * BillingResponse to a PurchaseManager, and any other kind passes it to a PurchaseHandler.
 */
package unnamed;

import java.util.ArrayList;

public final class CallbackConsumer implements ValueConsumer {

   public final int kind;
   public final Object target;

   public CallbackConsumer(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Always sets kind 3, so accept takes the default PurchaseHandler branch.
    */
   public CallbackConsumer(OwnerComponent owner, PurchaseHandler target) {
      kind = 3;
      this.target = target;
   }

   @Override
   public final void accept(Object value) {
      int kind = this.kind;
      Object target = this.target;
      switch(kind) {
         case 0:
            StatusResult result = (StatusResult)value;
            ColorPreset preset = (ColorPreset) target;
            StatusResult resolved;
            // A null result is replaced with StatusResult(-3), so the preset is always completed
            // with a non-null value.
            if (result == null) {
               resolved = new StatusResult(-3);
            } else {
               resolved = result;
            }

            preset.complete(resolved);
            return;
         case 1:
            StatusResult status = (StatusResult)value;
            ArrayList callbacks;
            // The waiting list is fetched and removed under the registry lock, so each list is
            // delivered only once; the callbacks then run outside the lock. If no list exists for
            // the key, nothing happens.
            synchronized(RequestRegistry.lock) {
               KeyedMap pending = RequestRegistry.pending;
               callbacks = (ArrayList)pending.get((String) target);
               if (callbacks != null) {
                  pending.remove((String) target);
               } else {
                  return;
               }
            }

            for(int i = 0; i < callbacks.size(); ++i) {
               ((ValueConsumer)callbacks.get(i)).accept(status);
            }
            return;
         case 2:
            BillingResponse purchase = (BillingResponse) value;
            ArrayList results = new ArrayList();
            new ArrayList();
            MultiTypeHolder holder = new MultiTypeHolder(21, results);
            ((PurchaseManager) target).postInAppResult(purchase, holder);
            return;
         default:
            ((PurchaseHandler)target).handle((BillingResponse) value);
            return;
      }
   }
}
