/*
 * Builds two lookup tables that turn constants of i94$a and i94$b into case numbers, each array
 * sized to its enum's constant count. The 18 listed i94$a constants are placed by ordinal and get
 * 1 to 18. i94$b gets 1 to 6 at fixed positions 0 to 5, then 7 to 9 for BYTE_STRING, ENUM and
 * MESSAGE by ordinal. Positions never assigned stay 0.
 */
package unnamed;

import ads_mobile_sdk.i94$a;
import ads_mobile_sdk.i94$b;

public abstract class ProtoFieldTypeSwitchMap {
    /**
     * Sized at declaration, which runs before the static block because static initializers run in
     * textual order.
     */
    public static final int[] $SwitchMap$ads_mobile_sdk$i94$a = new int[i94$a.values().length];
    public static final int[] $SwitchMap$ads_mobile_sdk$i94$b;

    static {
        // Each assignment sits in its own try, so a constant missing from i94$a at run time raises
        // NoSuchFieldError for that entry only; the error is caught, its slot stays 0 and the
        // remaining entries still fill in.
        try {
            // Example: whatever DOUBLE's ordinal is, that slot holds 1, so DOUBLE maps to 1
            // regardless of declaration order.
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.DOUBLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.FLOAT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.INT64.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.UINT64.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.INT32.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.FIXED64.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.FIXED32.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.BOOL.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.GROUP.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.MESSAGE.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.STRING.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.BYTES.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.UINT32.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.SFIXED32.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.SFIXED64.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.SINT32.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.SINT64.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$a[i94$a.ENUM.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        // Created only after the i94$a table is complete; its length follows the number of i94$b
        // constants.
        $SwitchMap$ads_mobile_sdk$i94$b = new int[i94$b.values().length];
        try {
            // The first six entries use fixed positions, so case numbers 1 to 6 go to whichever
            // constants are declared at positions 0 to 5.
            $SwitchMap$ads_mobile_sdk$i94$b[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            i94$b intKind = i94$b.INT;
            $SwitchMap$ads_mobile_sdk$i94$b[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            i94$b intKind = i94$b.INT;
            $SwitchMap$ads_mobile_sdk$i94$b[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            i94$b intKind = i94$b.INT;
            $SwitchMap$ads_mobile_sdk$i94$b[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            i94$b intKind = i94$b.INT;
            $SwitchMap$ads_mobile_sdk$i94$b[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            i94$b intKind = i94$b.INT;
            $SwitchMap$ads_mobile_sdk$i94$b[5] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            // The last three go by ordinal again, so they follow BYTE_STRING, ENUM and MESSAGE
            // wherever those are declared.
            $SwitchMap$ads_mobile_sdk$i94$b[i94$b.BYTE_STRING.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$b[i94$b.ENUM.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ads_mobile_sdk$i94$b[i94$b.MESSAGE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
    }
}
