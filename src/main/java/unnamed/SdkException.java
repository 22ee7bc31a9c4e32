/*
 * Exception carrying only a message, which is passed unchanged to the superclass constructor.
 */
package unnamed;

public final class SdkException extends ads_mobile_sdk.da {
    public SdkException(String message) {
        super(message);
    }
}
