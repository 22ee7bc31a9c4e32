/*
 * Holds an int table sized by a computed expression at class load, whose first four slots a static
 * initializer fills.
 */
package unnamed;

public abstract class LookupTables {
    public static final int[] TABLE = new int[HermeticOverrides.adjustSum(~1900553541 & 0x4db8228 | 0x402868d0, 0x71482545 & 0x44f3ca6c | 0x6a284dc5,
            -1735632017, 105645362) ^ 1887658390 % 1402961682];

    static {
        int[] iArr = TABLE;
        iArr[0] = 1023545143;
        iArr[1] = 398190786;
        iArr[2] = 81963201;
        iArr[3] = 777139846;
    }
}
