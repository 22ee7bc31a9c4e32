/*
 * Paragraph span that reserves a leading margin and draws a bitmap in it, scaled to keep its
 * aspect ratio and placed beside the span's first line. chooseHeight makes the span tall enough
 * for the image. getLeadingMargin reserves the image width plus gap and offset, and
 * drawLeadingMargin paints it, reusing lastLineIndex and bounds between calls.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;

public final class BitmapLeadingSpan implements LeadingMarginSpan, LineHeightSpan {
  public final Bitmap bitmap;
  public final int gap;
  public final int imageHeight;
  public final int imageWidth;
  public final int marginOffset;
  /**
   * Start offset of the line last drawn for; -1 before the first draw.
   */
  public int lastLineIndex = -1;
  public final Rect bounds = new Rect();
  public final int padding;

  public BitmapLeadingSpan(
      Bitmap bitmap, int gapPx, int contentWidthPx, int contentHeightPx, int paddingPx, int marginOffsetPx
  ) {
    this.bitmap = bitmap;
    marginOffset = marginOffsetPx;
    // A zero width or height means the bitmap's own size is used.
    if (contentWidthPx == 0) {
      contentWidthPx = bitmap.getWidth();
    }
    imageWidth = contentWidthPx;
    if (contentHeightPx == 0) {
      contentHeightPx = bitmap.getHeight();
    }
    imageHeight = contentHeightPx;
    padding = paddingPx;
    gap = gapPx;
  }

  @Override
  public final int getLeadingMargin(boolean first) {
    return imageWidth + gap + marginOffset;
  }

  @Override
  public final void drawLeadingMargin(
      final Canvas canvas, final Paint paint,
      int x, final int layoutDir,
      final int lineTop, final int lineBaseline, final int lineBottom,
      final CharSequence text, final int start, final int end,
      final boolean first, final Layout layout
  ) {
    // Lines starting after the one already drawn for are skipped, so the bitmap is not repeated
    // beside every line. A redraw that starts at or before that offset draws it again.
    if (lastLineIndex != -1 && start > lastLineIndex) return;
    lastLineIndex = start;
    int startIndex = layout.getLineForOffset(((Spanned) text).getSpanStart(this));
    final int startTop = layout.getLineTop(startIndex);
    final int startBottom = layout.getLineBottom(startIndex);
    // A negative direction means right-to-left, where the image has to sit left of x.
    if (layoutDir < 0) {
      x -= marginOffset + imageWidth;
    } else {
      x += marginOffset;
    }
    x += padding;
    final float lineCenter = (startBottom + startTop) * 0.5f;
    final Rect rect = bounds;
    // Centres the image on the first line's midpoint but never above that line's top, then insets
    // it by the padding.
    rect.top = Math.max((int) (lineCenter - imageHeight * 0.5f), startTop) + padding;
    rect.left = x;
    final int bitmapWidth = bitmap.getWidth();
    final int bitmapHeight = bitmap.getHeight();
    int targetWidth = imageWidth - (padding * 2);
    int targetHeight = imageHeight - (padding * 2);
    // Fits the padded box and keeps the aspect ratio. In an 80x80 box, a 100x50 bitmap gives
    // height 40, which is under 80, so it draws 80x40. A 50x100 bitmap gives 160, so height is
    // capped at 80 and width becomes 40.
    int scaledHeight = (int) ((float) targetWidth * bitmapHeight / bitmapWidth);
    int scaledWidth;
    if (scaledHeight < targetHeight) {
      scaledWidth = targetWidth;
    } else {
      scaledHeight = targetHeight;
      scaledWidth = (int) ((float) targetHeight * bitmapWidth / bitmapHeight);
    }
    int drawX = rect.left;
    int drawY = rect.top;
    rect.left = IndexUtil.centerOffset(targetWidth, scaledWidth, 2, drawX);
    rect.top = IndexUtil.centerOffset(targetHeight, scaledHeight, 2, drawY);
    // Right and bottom sit half of box plus scaled size past the origin; box 80 and width 40 give
    // drawX + 60.
    rect.right = drawX + (targetWidth + scaledWidth) / 2;
    rect.bottom = drawY + (targetHeight + scaledHeight) / 2;
    // Filtering smooths the scaled bitmap, and the caller's paint gets its previous setting back
    // afterwards.
    final boolean previousFilterBitmap = paint.isFilterBitmap();
    paint.setFilterBitmap(true);
    canvas.drawBitmap(bitmap, null, rect, paint);
    paint.setFilterBitmap(previousFilterBitmap);
  }

  @Override
  public final void chooseHeight(
      final CharSequence text, final int start, final int end,
      final int spanstartv, final int v,
      final Paint.FontMetricsInt metrics
  ) {
    // Only the line where the span ends is adjusted, so the height from the span's start to this
    // line's bottom becomes at least imageHeight.
    if (end == ((Spanned) text).getSpanEnd(this)) {
      int origHeight = (v + metrics.descent - metrics.ascent - spanstartv);
      int targetHeight = imageHeight;
      // The odd pixel goes upward. Measured 30 against an image of 45 gives 15, so descent grows
      // by 7 and ascent by 8. Top and bottom are then treated the same way.
      int extraSpace = targetHeight - origHeight;
      if (extraSpace > 0) {
        metrics.descent += extraSpace / 2;
        metrics.ascent -= extraSpace - extraSpace / 2;
      }
      origHeight = (v + metrics.bottom - metrics.top - spanstartv);
      targetHeight = imageHeight;
      extraSpace = targetHeight - origHeight;
      if (extraSpace > 0) {
        metrics.bottom += extraSpace / 2;
        metrics.top -= extraSpace - extraSpace / 2;
      }
    }
  }
}
