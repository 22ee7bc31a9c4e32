/*
 * Draws a toolbar button in layers: a selected or pressed background, the main icon, a tinted
 * overlay, an optional drop-down arrow and an optional line of text. In wide-image mode the main
 * icon is followed by a convert arrow and a second icon. The layers share one Rect and one bitmap
 * Paint, and each step overwrites the Rect before drawing. Icons come from attributes or setters.
 * Background, pressed, arrow and convert bitmaps are decoded on first use and kept. onTouchEvent
 * tracks the pressed state, and both pressed and selected change the background, icon inset and
 * alpha.
 */
package com.mimeno.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.CommonUtils;
import com.mimeno.jcross.R;
import com.mimeno.jcross.StyleableIds;

public class ToolbarItem extends View {

    /**
     * Remembered so that setImageResource skips decoding when the same id is set again.
     * setImageBitmap resets it to 0, so a later id is always decoded.
     */
    private int imageResId;
    private Bitmap imageBitmap;

    private int secondImageResId;
    private Bitmap secondBitmap;

    private Bitmap arrowBitmap;
    private Bitmap selectedBitmap;
    private Bitmap pressedBitmap;

    /**
     * Decoded the first time a wide image is drawn.
     */
    private Bitmap convertArrowBitmap;

    private int backgroundResId;
    private int tintColor;

    /**
     * Decoded from backgroundResId and recycled when that id changes. It is drawn only while
     * tintColor is nonzero.
     */
    private Bitmap overlayBitmap;

    /**
     * Multiplies the overlay by tintColor. It is rebuilt only for a nonzero tint.
     */
    private PorterDuffColorFilter colorFilter;

    private boolean selectable;

    private Rect rect = new Rect();

    private Paint bitmapPaint = new Paint();
    private Paint backgroundPaint = new Paint();

    /**
     * When true, the selected or pressed background fills the whole clipped area instead of
     * keeping its aspect ratio.
     */
    private boolean stretch;

    /**
     * Treats the image area as 2.5 icon widths: main icon, a half-width convert arrow, then the
     * second icon.
     */
    private boolean wideImage;

    private boolean pressed;

    /**
     * When positive and smaller than the view, these limit drawing to the top-left region of that
     * size.
     */
    private int clipWidth;
    private int clipHeight;

    private int padding;
    /**
     * One density-independent pixel in real pixels, truncated. At density 0.75 it becomes 0, and
     * the inset change on select or press is skipped.
     */
    private int paddingStep;

    private boolean showArrow;

    /**
     * Drawn at extraTextX with its baseline at extraTextY plus extraTextSize, so extraTextY sits
     * about at the top of the text.
     */
    private String extraText;
    private int extraTextX;
    private int extraTextY;
    private Paint extraTextPaint;
    private float extraTextSize;

    public ToolbarItem(Context context) {
        super(context);
        initPaint(context);
    }

    public ToolbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ToolbarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        initPaint(context);

        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableIds.styleables.ToolbarItem);

        // Attributes are read by position in the styleable array. The two image ids stay 0 and
        // their bitmaps null when not given.
        imageResId = a.getResourceId(1, 0);
        imageBitmap = (imageResId == 0 ? null : BitmapFactory.decodeResource(getResources(), imageResId));

        secondImageResId = a.getResourceId(6, 0);
        secondBitmap = (secondImageResId == 0 ? null : BitmapFactory.decodeResource(getResources(), secondImageResId));

        selectable = a.getBoolean(5, false);
        stretch = a.getBoolean(7, false);
        wideImage = a.getBoolean(2, false);
        clipWidth = a.getDimensionPixelSize(4, 0);
        clipHeight = a.getDimensionPixelSize(3, 0);

        a.recycle();
    }

    private void initPaint(Context context) {
        // Being clickable makes the default touch handling take the whole gesture, so UP and
        // CANCEL reach onTouchEvent and clear the pressed state.
        setClickable(true);

        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        backgroundPaint.setAntiAlias(true);

        padding = (int) context.getResources().getDimension(R.dimen.tb_ico_pad);
        paddingStep = (int) (1.0f * context.getResources().getDisplayMetrics().density);
    }

    public void setImageResource(int imageResId) {
        // Same id: no decode and no redraw.
        if (this.imageResId != imageResId) {
            this.imageResId = imageResId;
            imageBitmap = BitmapFactory.decodeResource(getResources(), this.imageResId);
            invalidate();
        }
    }

    public void setImageResource2(int imageResId2) {
        if (secondImageResId != imageResId2) {
            secondImageResId = imageResId2;
            secondBitmap = BitmapFactory.decodeResource(getResources(), secondImageResId);
            invalidate();
        }
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * The id is reset so it no longer matches the shown bitmap.
     */
    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageResId = 0;
        this.imageBitmap = imageBitmap;
        invalidate();
    }

    /**
     * Only changes the alpha used when neither selected nor pressed.
     */
    public void setbSelectable(boolean bSelectable) {
        this.selectable = bSelectable;
    }

    public void setArrowVisible(boolean visible) {
        showArrow = visible;
        if (showArrow) {
            // Decoded on first show and kept after hiding, so showing it again needs no decode.
            if (arrowBitmap == null) {
                arrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_menu_ex_arrow);
            }
        }
        invalidate();
    }

    /**
     * Each part is compared with its stored value, and the view redraws only if at least one
     * changed.
     */
    public void setBackgroundAndTint(int backgroundResId, int tintColor) {
        boolean needInvalidate = false;

        if (this.backgroundResId != backgroundResId) {
            needInvalidate = true;
            this.backgroundResId = backgroundResId;

            // The old overlay is recycled before the reference is dropped. A background id of 0
            // leaves no overlay.
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            if (this.backgroundResId != 0) {
                overlayBitmap = BitmapFactory.decodeResource(this.getResources(), this.backgroundResId);
            }
        }

        if (this.tintColor != tintColor) {
            needInvalidate = true;
            this.tintColor = tintColor;

            // A tint of 0 keeps the old filter object, but onDraw skips the overlay whenever the
            // tint is 0.
            if (this.tintColor != 0) {
                colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if (needInvalidate) {
            invalidate();
        }
    }

    /**
     * Does not invalidate; the swapped clip appears at the next redraw.
     */
    public void swapClipSize() {
        int t = clipWidth;
        clipWidth = clipHeight;
        clipHeight = t;
    }

    public void setClipSize(int clipWidth, int clipHeight) {
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        invalidate();
    }

    public void setExtraText(String txt) {
        // Empty text is stored as null, so onDraw draws nothing.
        if (CommonUtils.isEmpty(txt)) {
            txt = null;
        }
        extraText = txt;
        invalidate();
    }

    public void setExtraTextColor(int color) {
        getExtraTextPaint().setColor(color);
        invalidate();
    }

    public void setExtraTextTypeface(Typeface typeface) {
        getExtraTextPaint().setTypeface(typeface);
        invalidate();
    }

    public void setExtraTextSizePix(float sizePix) {
        extraTextSize = sizePix;
        getExtraTextPaint().setTextSize(sizePix);
        invalidate();
    }

    public void setExtraTextPosition(int x, int y) {
        extraTextX = x;
        extraTextY = y;
        invalidate();
    }

    /**
     * Created on first use, so colour, typeface and size can be set before or after the text
     * itself.
     */
    private Paint getExtraTextPaint() {
        if (extraTextPaint == null) {
            extraTextPaint = new Paint();
            extraTextPaint.setAntiAlias(true);
            extraTextPaint.setSubpixelText(true);
            extraTextPaint.setTextAlign(Paint.Align.LEFT);
        }
        return extraTextPaint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A disabled item never shows as pressed, but it still redraws.
                if (isEnabled()) {
                    pressed = true;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                // Redraw is posted rather than done right away.
                postInvalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean selected = isSelected();
        int width = getWidth();
        int height = getHeight();
        // A clip of 0 or at least the view size leaves that side unchanged.
        if (clipWidth > 0 && clipWidth < width) {
            width = clipWidth;
        }
        if (clipHeight > 0 && clipHeight < height) {
            height = clipHeight;
        }
        if (selected || pressed) {
            Bitmap selBk;
            if (selected) {
                if (selectedBitmap == null) {
                    selectedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.itm_sel_bk);
                }
                selBk = selectedBitmap;
            } else {
                if (pressedBitmap == null) {
                    pressedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.itm_pressed_bk);
                }
                selBk = pressedBitmap;
            }
            if (selBk != null && !selBk.isRecycled() && width > 0 && height > 0) {
                if (stretch) {
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = width;
                    rect.bottom = height;
                } else {
                    int bkW = selBk.getWidth();
                    int bkH = selBk.getHeight();

                    // Aspect fit. drawW first holds the height the image would need at full width.
                    // If that is below the height, the image takes the full width; otherwise it
                    // takes the full height. For example, a 60x40 area with a 30x30 image gives
                    // 60, which is not below 40, so the image is 40x40 placed at (10,0)-(50,40).
                    int drawW = (int) ((float) width * bkH / bkW);
                    int drawH;
                    if (drawW < height) {
                        drawH = drawW;
                        drawW = width;
                    } else {
                        drawH = height;
                        drawW = (int) ((float) height * bkW / bkH);
                    }

                    rect.left = (width - drawW) / 2;
                    rect.top = (height - drawH) / 2;
                    rect.right = (width + drawW) / 2;
                    rect.bottom = (height + drawH) / 2;
                }
                canvas.drawBitmap(selBk, null, rect, backgroundPaint);
            }
        }

        // Alpha is 144 when disabled, 208 for an enabled selectable item at rest, and 255
        // otherwise; the extra text uses the same value.
        int alpha = (isEnabled() ?
                ((selectable && !selected && !pressed) ? 208 : 255)
                : 144);
        bitmapPaint.setAlpha(alpha);

        int pad = padding;
        // Selected or pressed items shrink the inset by one step so the icon grows slightly. The
        // bound keeps pad from going negative.
        if ((selected || pressed) && paddingStep > 0 && paddingStep <= padding) {
            pad -= paddingStep;
        }

        int drawAreaWidthInner = width - pad * 2, drawAreaHeightInner = height - pad * 2;
        int bitmapWidth, bitmapHeight, drawWidth, drawHeight;

        if (drawAreaWidthInner > 0 && drawAreaHeightInner > 0 &&
                imageBitmap != null && !imageBitmap.isRecycled()) {

            bitmapWidth = imageBitmap.getWidth();
            bitmapHeight = imageBitmap.getHeight();
            if (wideImage) {
                // Width becomes 2.5 times the bitmap width. A 40x40 icon in a 100x40 inner area
                // then fits as 100x40, and each single icon is 40 wide.
                bitmapWidth = bitmapWidth * 25 / 10;
            }
            drawWidth = (int) ((float) drawAreaWidthInner * bitmapHeight / bitmapWidth);
            if (drawWidth < drawAreaHeightInner) {
                drawHeight = drawWidth;
                drawWidth = drawAreaWidthInner;
            } else {
                drawHeight = drawAreaHeightInner;
                drawWidth = (int) ((float) drawAreaHeightInner * bitmapWidth / bitmapHeight);
            }
            int drawSingleWidth = (wideImage ? drawWidth * 10 / 25 : drawWidth);

            // Non-wide icons are centred on their own width. Wide mode centres the whole strip, so
            // the main icon starts at its left edge: pad in the example.
            rect.left = (wideImage ? (drawAreaWidthInner - drawWidth) / 2 + pad : (drawAreaWidthInner - drawSingleWidth) / 2 + pad);
            rect.top = (drawAreaHeightInner - drawHeight) / 2 + pad;
            rect.right = rect.left + drawSingleWidth;
            rect.bottom = rect.top + drawHeight;

            canvas.drawBitmap(imageBitmap, null, rect, bitmapPaint);

            if (wideImage) {
                if (convertArrowBitmap == null) {
                    convertArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_convert_arrow);
                }
                if (convertArrowBitmap != null && !convertArrowBitmap.isRecycled()) {
                    // The arrow keeps the icon's top and bottom and spans half an icon: pad+40 to
                    // pad+60 in the example.
                    rect.left = rect.right;
                    rect.right = rect.left + drawSingleWidth / 2;
                    canvas.drawBitmap(convertArrowBitmap, null, rect, bitmapPaint);
                }

                if (secondBitmap != null && !secondBitmap.isRecycled()) {
                    // The second icon is right-aligned to the strip's end (pad+60 to pad+100 in
                    // the example), so it appears even if the arrow bitmap is missing.
                    rect.right = ((drawAreaWidthInner + drawWidth) / 2 + pad);
                    rect.left = rect.right - drawSingleWidth;
                    canvas.drawBitmap(secondBitmap, null, rect, bitmapPaint);
                }
            }
        }

        if (drawAreaWidthInner > 0 && drawAreaHeightInner > 0 &&
                overlayBitmap != null && !overlayBitmap.isRecycled() && tintColor != 0) {
            bitmapWidth = overlayBitmap.getWidth();
            bitmapHeight = overlayBitmap.getHeight();
            drawWidth = (int) ((float) drawAreaWidthInner * bitmapHeight / bitmapWidth);
            if (drawWidth < drawAreaHeightInner) {
                drawHeight = drawWidth;
                drawWidth = drawAreaWidthInner;
            } else {
                drawHeight = drawAreaHeightInner;
                drawWidth = (int) ((float) drawAreaHeightInner * bitmapWidth / bitmapHeight);
            }

            rect.left = (drawAreaWidthInner - drawWidth) / 2 + pad;
            rect.top = (drawAreaHeightInner - drawHeight) / 2 + pad;
            rect.right = (drawAreaWidthInner + drawWidth) / 2 + pad;
            rect.bottom = (drawAreaHeightInner + drawHeight) / 2 + pad;

            // The tint filter is set only for the overlay and then cleared, so the arrow drawn
            // next is not tinted.
            bitmapPaint.setColorFilter(colorFilter);
            canvas.drawBitmap(overlayBitmap, null, rect, bitmapPaint);
            bitmapPaint.setColorFilter(null);
        }

        if (showArrow && arrowBitmap != null && !arrowBitmap.isRecycled()) {
            int arrowPad = padding;
            // The arrow always uses the reduced inset, whatever the state, so its size does not
            // change when the item is selected or pressed.
            if (paddingStep > 0 && paddingStep <= padding) {
                arrowPad -= paddingStep;
            }

            int drawAreaWidth = width - arrowPad * 2;
            int drawAreaHeight = height - arrowPad * 2;
            if (drawAreaWidth > 0 && drawAreaHeight > 0) {

                bitmapWidth = arrowBitmap.getWidth();
                bitmapHeight = arrowBitmap.getHeight();
                drawWidth = (int) ((float) drawAreaWidth * bitmapHeight / bitmapWidth);
                if (drawWidth < drawAreaHeight) {
                    drawHeight = drawWidth;
                    drawWidth = drawAreaWidth;
                } else {
                    drawHeight = drawAreaHeight;
                    drawWidth = (int) ((float) drawAreaHeight * bitmapWidth / bitmapHeight);
                }

                rect.left = (drawAreaWidth - drawWidth) / 2 + arrowPad;
                rect.top = (drawAreaHeight - drawHeight) / 2 + arrowPad;
                rect.right = (drawAreaWidth + drawWidth) / 2 + arrowPad;
                rect.bottom = (drawAreaHeight + drawHeight) / 2 + arrowPad;

                canvas.drawBitmap(arrowBitmap, null, rect, bitmapPaint);
            }
        }

        if (!CommonUtils.isEmpty(extraText)) {
            Paint paint = getExtraTextPaint();
            paint.setAlpha(alpha);
            canvas.drawText(extraText, extraTextX, (int) (extraTextY + extraTextSize), paint);
        }
    }
}
