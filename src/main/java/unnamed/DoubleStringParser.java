/*
 * Checks that a string has the shape of a Java floating-point literal before Double.parseDouble
 * sees it, so callers get null instead of an exception. isParsableDouble trims whitespace from
 * both ends and skips an optional sign. It then reads either a hex mantissa, which must be
 * followed by a p exponent, or decimal digits with an optional fraction, e exponent and f/d
 * suffix. parseDoubleOrNull runs the check and then the parse.
 */
package unnamed;

public abstract class DoubleStringParser extends StringHelpersBase {

    /**
     * Returns true if the trimmed string has the shape of a decimal or hexadecimal
     * floating-point literal.
     */
    public static final boolean isParsableDouble(String str) {
        int end = str.length() - 1;
        int start;
        // Characters up to ' ' count as whitespace at both ends, the same set that String.trim
        // strips.
        for (start = 0; start <= end && str.charAt(start) <= ' '; start++) {
        }
        // Empty or all-whitespace input is rejected here.
        if (start > end) {
            return false;
        }
        for (; end > start && str.charAt(end) <= ' '; end--) {
        }
        if (str.charAt(start) == '+' || str.charAt(start) == '-') {
            start++;
        }
        if (start > end) {
            return false;
        }
        boolean hex;
        // A lone 0, after any sign, is accepted at once.
        if (str.charAt(start) == '0') {
            int next = start + 1;
            if (next > end) {
                return true;
            }
            // OR-ing with 0x20 folds ASCII upper case to lower case, so both x and X match.
            if ((str.charAt(next) | 0x20) == 'x') {
                start += 2;
                int pos;
                for (pos = start; pos <= end; pos++) {
                    char ch = str.charAt(pos);
                    // Stops at the first character that is neither 0-9 nor a-f/A-F. Masking with
                    // 0xffff turns characters below '0' into large values, so one unsigned-style
                    // comparison covers both ends of each range.
                    if (((ch - '0') & 0xffff) >= 10 && (((ch | 0x20) - 'a') & 0xffff) >= 6) {
                        break;
                    }
                }
                boolean hexDigitsBefore = start != pos;
                if (pos <= end) {
                    boolean hexDigitsAfter;
                    if (str.charAt(pos) == '.') {
                        pos++;
                        int fractionEnd;
                        for (fractionEnd = pos; fractionEnd <= end; fractionEnd++) {
                            char ch = str.charAt(fractionEnd);
                            if (((ch - '0') & 0xffff) >= 10 && (((ch | 0x20) - 'a') & 0xffff) >= 6) {
                                break;
                            }
                        }
                        hexDigitsAfter = pos != fractionEnd;
                        pos = fractionEnd;
                    } else {
                        hexDigitsAfter = false;
                    }
                    // A hex mantissa needs a digit before or after the point. 0x. fails, while
                    // 0x1. and 0x.8 go on.
                    if (hexDigitsBefore || hexDigitsAfter) {
                        start = pos;
                    } else {
                        start = -1;
                    }
                } else {
                    start = -1;
                }
                // A hex number must have something after its mantissa, and only a p exponent is
                // accepted there, so 0x1A fails.
                if (start == -1 || start > end) {
                    return false;
                }
                hex = true;
            } else {
                hex = false;
            }
        } else {
            hex = false;
        }
        if (!hex) {
            int pos;
            for (pos = start; pos <= end && ((str.charAt(pos) - '0') & 0xffff) < 10; pos++) {
            }
            boolean digitsBefore = start != pos;
            if (pos > end) {
                start = pos;
            } else {
                boolean digitsAfter;
                if (str.charAt(pos) == '.') {
                    pos++;
                    for (start = pos; start <= end && ((str.charAt(start) - '0') & 0xffff) < 10; start++) {
                    }
                    digitsAfter = pos != start;
                } else {
                    start = pos;
                    digitsAfter = false;
                }
                if (!digitsBefore && !digitsAfter) {
                    // No digits at all: only a special literal filling the rest is accepted
                    String special;
                    // With no digits at all, a rest of 8 characters must be matched by Infinity at
                    // start, so +Infinity and -Infinity pass.
                    if (end == start + 2) {
                        special = "";
                    } else if (end == start + 7) {
                        special = "Infinity";
                    } else {
                        special = null;
                    }
                    if (special == null || TextSearch.indexOf(str, special, start, false) != start) {
                        start = -1;
                    } else {
                        start = end + 1;
                    }
                }
            }
            if (start == -1) {
                return false;
            }
            // Having passed end means the whole string was consumed, as in 12.5 or .5.
            if (start > end) {
                return true;
            }
        }
        int index = start + 1;
        int marker = str.charAt(start) | 0x20;
        // After the mantissa the next character must be the exponent marker. Otherwise the only
        // accepted ending is one final f or d on a decimal, as in 2.5f.
        if (marker != (hex ? 'p' : 'e')) {
            return !hex && (marker == 'f' || marker == 'd') && index > end;
        }
        // An exponent marker with nothing after it, or with only a sign after it, is rejected.
        if (index > end) {
            return false;
        }
        if (str.charAt(index) == '+' || str.charAt(index) == '-') {
            index = start + 2;
            if (index > end) {
                return false;
            }
        }
        for (; index <= end && ((str.charAt(index) - '0') & 0xffff) < 10; index++) {
        }
        if (index > end) {
            return true;
        }
        // One trailing f or d may follow the exponent digits, as in 1e5d. Any other leftover
        // fails.
        if (index == end) {
            int suffix = str.charAt(index) | 0x20;
            return suffix == 'f' || suffix == 'd';
        }
        return false;
    }

    public static Double parseDoubleOrNull(String str) {
        // Throws a NullPointerException for a null string before any parsing.
        str.getClass();
        try {
            if (isParsableDouble(str)) {
                return Double.parseDouble(str);
            }
        } catch (NumberFormatException e) {
        }
        return null;
    }
}
