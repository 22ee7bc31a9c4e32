/*
 * Single-method interface for a suspending call that takes a value and a continuation.
 */
package unnamed;

public interface SuspendFunction {
    Object invoke(Object value, ads_mobile_sdk.ut1 continuation);
}
