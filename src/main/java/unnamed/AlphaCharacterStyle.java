/*
 * Text span that rewrites the paint's alpha byte from alpha, a fraction from 0 to 1, keeping the
 * RGB bits; alpha 0.5 gives (int) 127.5, so 127.
 */
package unnamed;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public final class AlphaCharacterStyle extends CharacterStyle implements UpdateAppearance {
    public float alpha;

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        textPaint.setColor((((int) (this.alpha * 255.0f)) << 24) | (textPaint.getColor() & 16777215));
    }
}
