/*
 * Holds a shared read-only list of r, n and p from nx2, in that order, built once when the class
 * initializes.
 */
package unnamed;

public abstract class MessageTemplates {

    public static final ArrayReadOnlyList messageFormat;

    static {
        Object[] arr = {
                ads_mobile_sdk.nx2.r, ads_mobile_sdk.nx2.n, ads_mobile_sdk.nx2.p
        };
        ReadOnlyListCursor empty = ReadOnlyList.EMPTY_CURSOR;
        MarkupRenderer.checkElementsNotNull(3, arr);
        messageFormat = ReadOnlyList.fromArray(3, arr);
    }
}
