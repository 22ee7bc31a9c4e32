/*
 * Base for random sources: subclasses supply raw longs and doubles, and the shared methods turn
 * them into a long below 10^16 or a double in [0, 1). ENGINE is picked once, at class load, from
 * PlatformInfo.SDK_LEVEL.
 */
package unnamed;

public abstract class AbstractRandomSource {
   public static final SeedSource SEED_SOURCE = new SeedSource();
   public static final RandomEngine ENGINE;

   static {
      Integer sdkLevel = PlatformInfo.SDK_LEVEL;
      // A known SDK level below 34 selects JavaRandomEngine; a null level, or 34 and above,
      // selects SecureRandomEngine.
      ENGINE = (RandomEngine)(sdkLevel != null && sdkLevel < 34 ? new JavaRandomEngine() : new SecureRandomEngine());
   }

   public AbstractRandomSource() {
   }

   public double nextDouble() {
      return this.nextDoubleExclusive();
   }

   // Rejection sampling for a uniform value below 10^16
   public long nextBoundedLong() {
      long value;
      long remainder;
      do {
         // The unsigned shift keeps 63 random bits, so value is never negative.
         value = this.nextRawLong() >>> 1;
         // The loop condition overflows below zero only when value lies in the last, partial block
         // of 10^16 values, and redrawing then keeps every remainder equally likely.
         remainder = value % 10000000000000000L;
      } while (value - remainder + 9999999999999999L < 0L);

      return remainder;
   }

   public double nextDoubleExclusive() {
      double result;
      if (Double.isInfinite(1.0) && Math.abs(0.0) <= Double.MAX_VALUE && Math.abs(1.0) <= Double.MAX_VALUE) {
         double half = this.nextRawDouble() * 0.5;
         result = 0.0 + half + half;
      } else {
         result = 0.0 + this.nextRawDouble() * 1.0;
      }

      // Rounding can yield exactly 1.0, so it is clamped to the largest double below 1.0 to keep
      // the upper bound exclusive.
      if (result >= 1.0) {
         return Math.nextAfter(1.0, Double.NEGATIVE_INFINITY);
      }

      return result;
   }

   public abstract double nextRawDouble();

   public abstract long nextRawLong();

   public AbstractRandomSource(int ignored) {
   }
}
