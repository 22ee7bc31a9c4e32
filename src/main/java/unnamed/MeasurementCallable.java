/*
 * Callable that hands a Bundle and a zzr to the owner's measurement service and returns whatever
 * the service produces from them.
 */
package unnamed;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.zzr;

import java.util.concurrent.Callable;

public final class MeasurementCallable implements Callable {
   public final int mode;
   public final zzr info;
   public final Bundle bundle;
   public final MeasurementOwner owner;

   public MeasurementCallable(MeasurementOwner owner, zzr info, Bundle bundle, int mode) {
      super();
      this.mode = mode;
      this.info = info;
      this.bundle = bundle;
      this.owner = owner;
   }

   @Override
   public final Object call() {
      // Every mode, 0 or any other, takes the same steps: initialize the service first, then
      // handle the bundle.
      switch(this.mode) {
      case 0: {
         MeasurementService service = this.owner.service;
         service.ensureInitialized();
         return service.handleBundle(this.bundle, this.info);
      }
      default: {
         MeasurementService service = this.owner.service;
         service.ensureInitialized();
         return service.handleBundle(this.bundle, this.info);
      }
      }
   }
}
