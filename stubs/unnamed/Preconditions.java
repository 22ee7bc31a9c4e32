package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder; members as their callers use them.
// HTTP header checks: a name is printable ASCII with no spaces, a value has no control characters but tab.
public class Preconditions {
    public static void checkName(String p0) {
        if (p0.isEmpty()) {
            throw new IllegalArgumentException("name is empty");
        }
        for (int i = 0; i < p0.length(); i++) {
            char c = p0.charAt(i);
            if (c <= ' ' || c >= 127) {
                throw new IllegalArgumentException("Unexpected char " + (int) c + " at " + i + " in header name: " + p0);
            }
        }
    }

    public static void checkValue(String p0, String p1) {
        for (int i = 0; i < p0.length(); i++) {
            char c = p0.charAt(i);
            if (c != '\t' && (c < ' ' || c >= 127)) {
                throw new IllegalArgumentException("Unexpected char " + (int) c + " at " + i + " in " + p1 + " value");
            }
        }
    }
}
