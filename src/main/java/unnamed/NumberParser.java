/*
 * Parses decimal text into Integer or Long without throwing on bad text, returning null for an
 * empty string, a lone or unknown leading symbol, a non-digit character or a value past the type's
 * range. Both methods accumulate the number as a negative value, because the negative range
 * reaches one step further than the positive one, and negate it at the end for positive input.
 */
package unnamed;

public abstract class NumberParser extends DoubleStringParser {

    // Parses a decimal int; returns null instead of throwing on malformed or out-of-range input.
    public static Integer parseInteger(String str) {
        // getClass() on the argument makes a null string throw NullPointerException before any
        // parsing.
        str.getClass();
        oq3.f(10);
        int length = str.length();
        if (length == 0) {
            return null;
        }
        char charAt = str.charAt(0);
        // limit is -Integer.MAX_VALUE for unsigned or '+' input; a leading '-' widens it to
        // Integer.MIN_VALUE so "-2147483648" fits.
        int limit = -2147483647;
        int index;
        boolean negative;
        // A first character that CharUtils.compare orders below 48 ('0') is treated as a sign, and
        // only '+' or '-' are accepted; a sign with nothing after it returns null.
        if (CharUtils.compare(charAt, 48) < 0) {
            index = 1;
            if (length == 1) {
                return null;
            }
            if (charAt != '+') {
                if (charAt != '-') {
                    return null;
                }
                limit = Integer.MIN_VALUE;
                negative = true;
            } else {
                negative = false;
            }
        } else {
            negative = false;
            index = 0;
        }
        // multMin starts as a looser cutoff; the first time accum drops below it, it is recomputed
        // once as limit / 10, and dropping below that bound means another digit would overflow.
        int multMin = -59652323;
        int accum = 0;
        while (index < length) {
            int digit = Character.digit((int) str.charAt(index), 10);
            if (digit < 0) {
                return null;
            }
            if (accum < multMin) {
                if (multMin != -59652323) {
                    return null;
                }
                multMin = limit / 10;
                if (accum < multMin) {
                    return null;
                }
            }
            int scaled = accum * 10;
            // Rejects the digit when scaled - digit would pass limit. For "2147483648", scaled is
            // -2147483640 and limit + 8 is -2147483639, so it returns null; for "-2147483648",
            // limit + 8 is -2147483640, so accum becomes Integer.MIN_VALUE.
            if (scaled < limit + digit) {
                return null;
            }
            accum = scaled - digit;
            index++;
        }
        // Negative input already holds its final value; positive input is negated, which stays in
        // range because limit kept accum at or above -MAX_VALUE.
        return negative ? Integer.valueOf(accum) : Integer.valueOf(-accum);
    }

    // Parses a decimal long; returns null instead of throwing on malformed or out-of-range input.
    public static Long parseLong(String str) {
        str.getClass();
        oq3.f(10);
        int length = str.length();
        if (length == 0) {
            return null;
        }
        int index = 0;
        char charAt = str.charAt(0);
        // Same scheme on long bounds: limit is -Long.MAX_VALUE, and Long.MIN_VALUE after a '-'.
        long limit = -9223372036854775807L;
        boolean negative;
        if (CharUtils.compare(charAt, 48) < 0) {
            negative = true;
            if (length == 1) {
                return null;
            }
            if (charAt != '+') {
                if (charAt != '-') {
                    return null;
                }
                limit = Long.MIN_VALUE;
                index = 1;
            } else {
                negative = false;
                index = 1;
            }
        } else {
            negative = false;
        }
        long accum = 0;
        // Looser first cutoff, replaced once by limit / 10 as in parseInteger.
        long multMin = -256204778801521550L;
        while (index < length) {
            int digit = Character.digit((int) str.charAt(index), 10);
            if (digit < 0) {
                return null;
            }
            if (accum < multMin) {
                if (multMin != -256204778801521550L) {
                    return null;
                }
                multMin = limit / 10;
                if (accum < multMin) {
                    return null;
                }
            }
            long scaled = accum * 10;
            long digitValue = digit;
            if (scaled < limit + digitValue) {
                return null;
            }
            accum = scaled - digitValue;
            index++;
        }
        // Only a '-' leaves negative true; the '+' branch clears it again.
        return negative ? Long.valueOf(accum) : Long.valueOf(-accum);
    }
}
