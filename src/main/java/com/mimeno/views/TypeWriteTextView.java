/*
 * Reveals text letter by letter. setTypeWriteText gives every character a transparent FadeSpan.
 * Each onDraw then sets span alphas from elapsed animation time: letter i starts at
 * i*letterDuration and fades in over one letterDuration. ImageFadeSpans in the text fade in the
 * same way at their character position. onDraw requests another animation frame until the last
 * letter's start time has passed, then clears typing and notifies the listener.
 */
package com.mimeno.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

public class TypeWriteTextView extends TextView {
  
  public interface TypeWriteListener {
    
    void onFinished();
  }
  
  
  /**
   * Image span of a fixed size whose drawable is fitted inside the padded box, aspect ratio kept
   * and centred. The typing animation sets its alpha.
   */
  public static class ImageFadeSpan extends ImageSpan {
    
    // Extra horizontal space after the image
    private int extraWidth;
    private int width;
    private int height;
    private int alpha = 255;
    
    private WeakReference drawableRef;
    
    
    public ImageFadeSpan(Drawable drawable, int width, int height, int padding, int extraWidth) {
      super(drawable);
      
      // A width or height of 0 falls back to the drawable's intrinsic size.
      if (width == 0)
        width = drawable.getIntrinsicWidth();
      if (height == 0)
        height = drawable.getIntrinsicHeight();
      
      this.width = width;
      this.height = height;
      this.extraWidth = extraWidth;
      
      int w = width - padding * 2;
      int h = height - padding * 2;
      
      int drawableW = drawable.getIntrinsicWidth();
      int drawableH = drawable.getIntrinsicHeight();
      
      // Fits by width first and falls back to height. Example: box 80x40 and drawable 100x100 give
      // a 40x40 image, inset 20 pixels horizontally.
      int boundsH = (int)(w * (float)drawableH / drawableW);
      int boundsW;
      
      if (boundsH < h) {
        boundsW = w;
      } else {
        boundsH = h;
        boundsW = (int)(h * (float)drawableW / drawableH);
      }
      
      drawable.setBounds(
        padding + (w - boundsW) / 2,
        padding + (h - boundsH) / 2,
        padding + (w + boundsW) / 2,
        padding + (h + boundsH) / 2);
    }
    
    
    private Drawable cachedDrawable() {
      // Caches getDrawable() weakly, so it is fetched again only once the cached instance has been
      // collected.
      WeakReference wr = drawableRef;
      Drawable d = null;
      
      if (wr != null)
        d = (Drawable) wr.get();
      
      if (d == null) {
        d = getDrawable();
        drawableRef = new WeakReference(d);
      }
      
      return d;
    }
    

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
        Paint paint) {
      
      Drawable d = cachedDrawable();
      if (d == null)
        return;
      
      canvas.save();
      
      // Centres the image vertically within the line box.
      int dTop = (int)((top + bottom) * 0.5f - height * 0.5f);
      canvas.translate(x, dTop);
      
      d.setAlpha(alpha);
      d.draw(canvas);
      // Alpha is put back to 255 so the drawable is not left faded outside this span.
      d.setAlpha(255);
      canvas.restore();
    }
    

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
      
      if (fm != null) {
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
      
        float centerY = (fontMetrics.ascent + fontMetrics.descent) * 0.5f;
      
        // Ascent and descent are set symmetrically around the font's centre, so the line is tall
        // enough for the image.
        fm.ascent = fm.top = (int)(centerY - height * 0.5f);
        fm.descent = fm.bottom = (int)(centerY + height * 0.5f);
      }
      
      return width + extraWidth;
    }

  }
  
  
  /**
   * Overrides the alpha byte of the text colour. As UpdateAppearance, a change needs only a
   * redraw, not a relayout.
   */
  static class FadeSpan extends CharacterStyle implements UpdateAppearance {
    
    private float alpha;
    
    
    FadeSpan(float alpha) {
      this.alpha = alpha;
    }
    

    public void setAlpha(float alpha) {
      this.alpha = Math.max(Math.min(alpha, 1), 0);
    }
    

    @Override
    public void updateDrawState(TextPaint tp) {
      int color = tp.getColor() & 0x00FFFFFF;
      // Example: alpha 0.5 gives 127 in the top byte, with the RGB of the current colour kept.
      color = ((int)(alpha * 255) << 24) | color;
      tp.setColor(color);
    }

  }
  
  
  private SpannableString text;
  private boolean typing = false;
  private long startTime;
  private int letterDuration = 50;
  TypeWriteListener listener;


  public TypeWriteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }
  

  private void init(Context context, AttributeSet attrs) {
  }
  

  public boolean isTyping() {
    return typing;
  }
  

  @Override
  protected void onDraw(Canvas canvas) {
    
    if (typing) {
      // Example: letterDuration 50, t 120, letter 2 gives min(120-100, 50)/50 = 0.4.
      long t = AnimationUtils.currentAnimationTimeMillis() - startTime;
      float norm = 1 / (float)letterDuration;
      
      int length = text.length();
      FadeSpan[] fadeSpans = text.getSpans(0, length, FadeSpan.class);
      float alpha = 0;
      
      int i = 0;
      for (FadeSpan span : fadeSpans) {
        char c = text.charAt(i);
        // Punctuation and whitespace keep the alpha of the preceding letter
        if (i <= 0 || i >= length || ((c != '.' || text.charAt(i - 1) == '.') && c != ' ' && c != '\n')) {
          alpha = Math.max(Math.min(t - i * letterDuration, letterDuration), 0) * norm;
        }
        span.setAlpha(alpha);
        ++i;
      }
      
      // Handle image ImageFadeSpans
      ImageFadeSpan[] imageSpans = text.getSpans(0, text.length(), ImageFadeSpan.class);
      if (imageSpans != null && imageSpans.length > 0) {
        int n = imageSpans.length;
        for (int j = 0; j < n; ++j) {
          ImageFadeSpan span = imageSpans[j];
          // An image starts fading at its character index times letterDuration.
          int t2 = text.getSpanStart(span) * letterDuration;
          // Linearly fade-in image (at letterDuration rate)
          span.alpha = (int)(Math.max(Math.min(t - t2, letterDuration), 0) * norm * 255f);
        }
      }
      
      if (t < fadeSpans.length * letterDuration) {
        ViewCompat.postInvalidateOnAnimation(this);
      } else {
        typing = false;
        if (listener != null)
          listener.onFinished();
      }
    }
    
    super.onDraw(canvas);
  }
  

  public void setTypeWriteText(CharSequence text) {
    
    // Null or empty text clears the view and reports finished at once.
    if (text == null || text.length() == 0) {
      setText("");
      typing = false;
      if (listener != null)
        listener.onFinished();
      return;
    }
    
    this.text = new SpannableString(text);
    
    // Remove any existing FadeSpans
    for (FadeSpan span : this.text.getSpans(0, this.text.length(), FadeSpan.class)) {
      this.text.removeSpan(span);
    }
    
    // Apply fade spans
    for (int i = 0, n = this.text.length(); i < n; ++i) {
      // Each span starts fully transparent.
      this.text.setSpan(new FadeSpan(0), i, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }
    
    super.setText(this.text, BufferType.SPANNABLE);
    
    typing = true;
    startTime = AnimationUtils.currentAnimationTimeMillis();
    
    ViewCompat.postInvalidateOnAnimation(this);
  }

  
  public void setLetterDuration(int duration) {
    // Milliseconds per letter. onDraw uses it for both the stagger and the fade length.
    this.letterDuration = duration;
  }
  

  public void setListener(TypeWriteListener listener) {
    this.listener = listener;
  }  
  
  
}
