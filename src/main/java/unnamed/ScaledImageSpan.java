/*
 * Text span that draws a drawable fitted into a fixed box and centred vertically on the line. A
 * width or height of 0 falls back to the drawable's intrinsic size. The constructor sets the
 * drawable's bounds once, fitting it inside the box minus padding on each side while keeping its
 * aspect ratio. getSize reports the box width and sets line metrics around the text's vertical
 * centre, and draw paints at that position with the alpha field.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public final class ScaledImageSpan extends ImageSpan
{
   public WeakReference/*<Drawable>*/ drawableRef; // cache variable

   public int alpha = 0xFF;
   public final int width;
   public final int height;

   public ScaledImageSpan(final Drawable b, final int w, final int h, final int padding)
   {
      super(b);

      final int newWidth = ((w != 0) ? w : b.getIntrinsicWidth() );
      final int newHeight = ((h != 0) ? h : b.getIntrinsicHeight() );
      width = newWidth;
      height = newHeight;

      final int w0 = newWidth - (padding << 1), w1 = newHeight - (padding << 1);
      final float d0 = b.getIntrinsicWidth(), d1 = b.getIntrinsicHeight();
      int w2 = (int)(w0 * d1 / d0), h2;

      // Despite their names, h2 ends up as the fitted width and w2 as the fitted height. Example:
      // box 40x40, padding 4, drawable 100x50 gives w0 = w1 = 32 and w2 = 16, which is less than
      // 32, so h2 = 32. The right edge is 4 + (32+32)/2 = 36 and the bottom edge is 4 + (32+16)/2
      // = 28.
      if (w2 < w1)
      {
         // 1: width is fixed
         h2 = w0;
      }
      else
      {
         // 2: height is fixed
         h2 = (int)(w1 * d0 / d1);
         w2 = w1;
      }
      
      b.setBounds(IndexUtil.centerStart(w0, h2, 2, padding), IndexUtil.centerStart(w1, w2, 2, padding), padding + (w0 + h2) / 2, padding + (w1 + w2) / 2 );
   }

   public final void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint)
   {
      Drawable b = null;

      if (drawableRef != null)
      {
         b = (Drawable)drawableRef.get();
      }

      // The drawable is cached weakly; after the reference is cleared it is fetched again, and
      // drawing is skipped if getDrawable() returns null.
      if (b == null)
      {
         b = getDrawable();
         drawableRef = new WeakReference<Drawable>(b);
      }

      if (b == null)
      {
         return;
      }

      canvas.save();
      // Centres the box between top and bottom; for example top 0, bottom 60 and height 40 give an
      // offset of 10.
      final int transY = (int)(height * -0.5f + (top + bottom) * 0.5f);
      canvas.translate(x, transY);
      b.setAlpha(alpha);
      b.draw(canvas);
      // The alpha applies only to this draw and is set back to 0xFF afterwards.
      b.setAlpha(0xFF);
      canvas.restore();
   }

   public final int getSize(final Paint paint, final CharSequence text, final int start, final int end, final android.graphics.Paint.FontMetricsInt fm)
   {
      if (fm != null)
      {
         final Paint.FontMetricsInt fmTxt = paint.getFontMetricsInt();
         // The span reaches height/2 above and below the text centre; for example ascent -30,
         // descent 10 and height 40 give cy -10, ascent -30 and descent 10.
         final float cy = (fmTxt.ascent + fmTxt.descent) * 0.5f;
         final int b = height;
         final float t = -b * 0.5f + cy;
         final float bt = b * 0.5f + cy;
         // ascent may be negative
         fm.ascent = fm.top = (int)t;
         fm.descent = fm.bottom = (int)bt;
      }
      
      return width;
   }
}
