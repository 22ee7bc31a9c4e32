/*
 * Squeezes the text horizontally so its measured bounds fit the padded width, recomputed whenever
 * the view's size changes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

public final class AutoResizeTextView extends TextView {
  @Override
  public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    resizeTextToFit();
  }

  public final void resizeTextToFit() {
    // Each call starts from full width, so text that no longer overflows goes back to normal
    // scale.
    setTextScaleX(1.0f);
    if (autoResizeEnabled) {
      int availableWidthPx = getWidth() - getPaddingLeft() - getPaddingRight();
      if (availableWidthPx > 0) {
        Paint paint = getPaint();
        Rect bounds = new Rect();
        String text = getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float textWidthPx = bounds.width();
        if (textWidthPx > availableWidthPx) {
          // For example, 200px available and 250px text give 0.768, while 400px text gives 0.48,
          // which is raised to the 0.75 floor.
          float scale = (availableWidthPx * 0.96f / textWidthPx);
          setTextScaleX(Math.max(scale, 0.75f));
        }
      }
    }
  }

  /**
   * This class resizes only from onSizeChanged, so setting this flag alone has no effect until the
   * next size change or a direct resizeTextToFit call.
   */
  public boolean autoResizeEnabled;

  public AutoResizeTextView(Context context) {
    super(context);
  }
}
