/*
 * Input filter for a puzzle name field: it drops disallowed characters from typed or pasted text,
 * then cuts what is left to the room remaining under maxLength.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * A puzzle name: at most maxLength characters; the English name takes printable ASCII only.
 */
public final class NameInputFilter implements InputFilter {
    public final int maxLength;
    public final boolean anyLetters;

    public NameInputFilter(int maxLength, boolean anyLetters) {
        this.maxLength = maxLength;
        this.anyLetters = anyLetters;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (anyLetters ? !Character.isISOControl(c) : c >= 32 && c < 127) {
                sb.append(c);
            }
        }
        // Room is maxLength minus what stays of dest outside the replaced span: maxLength 10 and a
        // dest of 8 with 2 replaced gives 10 - 6 = 4.
        int room = maxLength - (dest.length() - (dend - dstart));
        if (room <= 0) {
            return "";
        }
        if (sb.length() > room) {
            sb.setLength(room);
        }
        // Returning null keeps the input unchanged.
        return sb.length() == end - start ? null : sb.toString();
    }
}
