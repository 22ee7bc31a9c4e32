/*
 * Passes an int and a byte straight to the wo superclass.
 */
package unnamed;

public final class SizedBytes extends ads_mobile_sdk.wo {
    public SizedBytes(int i, byte b) {
        super(i, b);
    }
}
