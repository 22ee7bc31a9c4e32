/*
 * Bundle holding a key config and six MultiRoleAdapter fields. getConfig exposes the config as a
 * BaseResult, and getSettings exposes its curve.
 */
package unnamed;

public final class RequestBundle extends BaseBundle {
   public final RsaSsaPssPublicKey config;
   public final MultiRoleAdapter adUnit;
   public final MultiRoleAdapter adSize;
   public final MultiRoleAdapter timeout;
   public final MultiRoleAdapter clock;
   public final MultiRoleAdapter scheduler;
   public final MultiRoleAdapter logger;

   /**
    * Takes adSize before adUnit, unlike the field order, so positional callers must match this
    * parameter order.
    */
   public RequestBundle(RsaSsaPssPublicKey config, MultiRoleAdapter adSize, MultiRoleAdapter adUnit, MultiRoleAdapter timeout, MultiRoleAdapter clock, MultiRoleAdapter scheduler, MultiRoleAdapter logger) {
      super();
      this.config = config;
      this.adSize = adSize;
      this.adUnit = adUnit;
      this.timeout = timeout;
      this.clock = clock;
      this.scheduler = scheduler;
      this.logger = logger;
   }

   @Override
   public final BaseResult getConfig() {
      return this.config;
   }

   @Override
   public final Curve getSettings() {
      // Reads the curve directly from config, so config must be non-null.
      return this.config.curve;
   }
}
