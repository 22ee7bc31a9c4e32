/*
 * Builds a table from ordinals of v01.d to the small case numbers a switch elsewhere uses; any
 * ordinal not set here stays 0.
 */
package unnamed;

import ads_mobile_sdk.v01;

/** Maps ordinals of v01.d to switch case labels. */
public abstract class ActionSwitchMap {
    public static final int[] SWITCH_MAP = new int[v01.d.values().length];

    static {
        // Each store is fixed by ordinal: ordinal 3 maps to case 1, 4 to 2, 2 to 3, 5 to 4 and 6
        // to 5.
        try {
            SWITCH_MAP[3] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SWITCH_MAP[4] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SWITCH_MAP[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SWITCH_MAP[5] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            SWITCH_MAP[6] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
