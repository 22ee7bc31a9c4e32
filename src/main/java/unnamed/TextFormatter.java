package unnamed;

import java.text.Normalizer;

import app.gfx.ArchiveReader;

/**
 * Turns a puzzle title into its plain Latin form (for English names and file names): accents
 * are dropped, letters outside ASCII are left out.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    /** Library role (kotlinx-coroutines' launch): starts block in scope; the stand-in starts nothing. */
    public static Object launch(Object scope, Object context, Object start, Object block) {
        return null;
    }

    public static String format(ArchiveReader assets, String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(plain.length());
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c < 128) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** Library role (a log site printed into a message): class, method and line of the site. */
    public static void appendSite(int style, Object site, StringBuilder builder) {
        builder.append(site);
    }

    /** Library role (Kotlin's arity check of a function object before a cast): accepts any object. */
    public static void checkArity(int arity, Object function) {
    }

    /** Library role (kotlinx's resumeCancellableWith): resumes continuation with state; the stand-in does nothing. */
    public static void dispatchResume(Object continuation, Object state) {
    }
}
