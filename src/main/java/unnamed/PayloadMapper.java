/*
 * One async step whose behavior kind selects, each returning a PendingResult: kind 0 submits a
 * storage callable, kind 1 decides how to handle an error, and any other kind asks its source for
 * a new result.
 */
package unnamed;

public final class PayloadMapper implements AsyncTransform {

   public final int kind;

   public final Object target;

   public PayloadMapper(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final PendingResult apply(Object value) {
      int kind = this.kind;
      Object target = this.target;
      switch(kind) {
      case 0:
         ads_mobile_sdk.al3 owner = (ads_mobile_sdk.al3)target;
         Boolean flag = (Boolean)value;
         // The callable runs on the executor storage.b, and its future is registered with the
         // tracker under the storage event id before being returned.
         ads_mobile_sdk.wr3 storage = owner.b;
         ads_mobile_sdk.oy3 tracker = storage.c;
         ads_mobile_sdk.ir0 eventId = ads_mobile_sdk.ir0.EVENT_ID_DG_STORAGE_GET_PROGRAM;
         IndexedCallable callable = new IndexedCallable(storage, 0);
         CallableFuture future = CommonUtils.submitCallable(callable, storage.b);
         tracker.a(eventId, (TrackedFuture)future);
         return future;
      case 1:
         ads_mobile_sdk.el3 loader = (ads_mobile_sdk.el3)target;
         Throwable error = (Throwable)value;
         // When the loader's m flag is set, the error is dropped and a new chain from loader.d.d()
         // through IndexedFunction replaces it; otherwise the same error comes back as a failed
         // result.
         if (loader.m) {
            return FutureChains.transformAsync(loader.d.d(), new IndexedFunction(loader, 1), InlineExecutor.INSTANCE);
         }

         return CommonUtils.fromThrowable(error);
      default:
         ads_mobile_sdk.qx2 source = (ads_mobile_sdk.qx2)target;
         Integer count = (Integer)value;
         return source.c.a();
      }
   }
}
