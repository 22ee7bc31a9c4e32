/*
 * Source of a SignalsSnapshot, read through getSignals.
 */
package unnamed;

public interface SignalsProvider {
  public ads_mobile_sdk.SignalsSnapshot getSignals();

}
