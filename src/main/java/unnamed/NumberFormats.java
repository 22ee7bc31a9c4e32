/*
 * Holds two shared DecimalFormat instances built with Locale.ROOT symbols, so the decimal
 * separator is always '.'. The first always prints six fraction digits, so 0.5 becomes .500000;
 * the second prints at most two, truncated toward zero, so 1.239 becomes 1.23.
 */
package unnamed;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class NumberFormats {
    public static final DecimalFormat sixDecimals;
    public static final DecimalFormat twoDecimalsDown;

    static {
        DecimalFormat decimalFormat = new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.ROOT));
        sixDecimals = decimalFormat;
        DecimalFormat decimalFormat2 = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        twoDecimalsDown = decimalFormat2;
        decimalFormat2.setRoundingMode(RoundingMode.DOWN);
    }
}
