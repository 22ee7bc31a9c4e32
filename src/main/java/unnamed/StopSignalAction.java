/*
 * An xl2 action that returns true from d() and 17 from j(), and when run calls a$1(3) on the
 * request's oa2 if there is one.
 */
package unnamed;

import java.util.Map;

public final class StopSignalAction implements xl2 {
   @Override
   public final boolean d() {
      return true;
   }

   @Override
   public final int j() {
      return 17;
   }

   @Override
   public final Object a(ads_mobile_sdk.s41 request, Map params, pr continuation) {
      oa2 stopper = request.q;
      if (stopper != null) {
         stopper.a$1(3);
      }

      // Returns g32.a whether or not there was an oa2 to call.
      return g32.a;
   }
}
