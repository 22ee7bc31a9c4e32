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
}
