package unnamed;

import android.text.SpannableStringBuilder;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Text placeholders, scheme prefixes and the decoding of the store's public key.
 */
public final class CharUtils {
    private CharUtils() {
    }

    /** Replaces the placeholder %n in text with the given part. */
    public static String insertIcon(int n, String text, String part) {
        return text.replace("%" + n, part);
    }

    /** Replaces the next %d placeholder of the text with value. */
    public static void appendLineText(SpannableStringBuilder text, String value) {
        int i = text.toString().indexOf("%d");
        if (i >= 0) {
            text.replace(i, i + 2, value);
        }
    }

    public static String ensureScheme(String rest, String scheme) {
        return scheme + rest;
    }

    public static int compare(char a, char b) {
        return a - b;
    }

    /** The RSA public key of a Base64 X.509 text. */
    public static PublicKey decodePublicKey(String encoded) throws java.io.IOException {
        try {
            byte[] bytes = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
        } catch (Exception e) {
            // a key that does not decode: the caller (PurchaseManager.verifyPurchase) treats it as not verified
            throw new java.io.IOException(e);
        }
    }

    /** Null-safe equality (Kotlin's areEqual). */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Library role (kotlinx's updateThreadContext): the thread state before; the stand-in keeps none. */
    public static Object applyContext(kotlin.coroutines.CoroutineContext context, Object element) {
        return null;
    }

    /** Library role (kotlinx's restoreThreadContext). */
    public static void restoreContext(kotlin.coroutines.CoroutineContext context, Object oldState) {
    }

    public static boolean areEqual(Object a, Object b) {
        return equal(a, b);
    }
}
