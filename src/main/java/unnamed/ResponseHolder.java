/*
 * Holds a single yg2 response in a final field.
 */
package unnamed;

public final class ResponseHolder {

    public final ads_mobile_sdk.yg2 response;

    public ResponseHolder(ads_mobile_sdk.yg2 response) {
        this.response = (response);
    }
}
