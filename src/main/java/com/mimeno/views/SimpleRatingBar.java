/*
 * Draws a row of star bitmaps for a rating kept in tenths of a star. A partly filled star is drawn
 * by splitting the full and empty bitmaps at the fractional point. Layout attributes supply both
 * bitmaps, the star count, the width mode and whether touches are accepted. The one-argument
 * constructor reads none of these, so it has no bitmaps and draws nothing. computeLayout fits the
 * row into the padded area and runs again before each draw and each handled touch, sharing its
 * results through fields. Touches choose whole stars, and the listener runs at the end of a
 * gesture only if the value changed.
 */
package com.mimeno.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.CommonUtils;
import com.mimeno.jcross.StyleableIds;

public class SimpleRatingBar extends View {
    private Runnable changeListener;
    private boolean interactive;

    private Bitmap fullStar;
    private Bitmap emptyStar;
    /**
     * Pixel width per star from attributes. When nonzero and scaleByHeight is off, it replaces the
     * bitmap width as the unit that sizes each star slot.
     */
    private int starWidth;
    private boolean scaleByHeight;

    private int maxStars = 5;
    /**
     * Stored in tenths, so 35 means three and a half stars; the valid range is 0 to maxStars*10.
     */
    private int rating = 0;

    /**
     * Layout results written by computeLayout and read by onDraw and onTouchEvent; they are only
     * valid once it has run for the current size.
     */
    private int starBitmapWidth;
    private int starBitmapHeight;
    private int drawWidth;
    private int drawHeight;
    private int trackWidth;
    private int trackHeight;
    private int offsetX;
    private int offsetY;

    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private Paint paint = new Paint();
    /**
     * Rating at ACTION_DOWN, compared at UP or CANCEL to decide whether the listener runs.
     */
    private int ratingOnDown;

    public SimpleRatingBar(Context context) {
        super(context);
        initPaint(context);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public void setOnChangeListener(Runnable l) {
        this.changeListener = l;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        initPaint(context);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.styleables.SimpleRatingBar);
        // Reads attributes by position in the styleable array, so these indexes must match its
        // attribute order.
        int fullStarResId = a.getResourceId(3, 0);
        int emptyStarResId = a.getResourceId(2, 0);
        maxStars = a.getInt(5, 5);
        interactive = a.getBoolean(4, false);
        starWidth = (int) a.getDimension(1, 0.0f);
        scaleByHeight = a.getBoolean(0, false);

        // Bitmaps load only when both resources are given; with either missing, drawing and touch
        // handling stop at their null checks.
        if (fullStarResId != 0 && emptyStarResId != 0) {
            loadBitmaps(context, fullStarResId, emptyStarResId);
        }

        a.recycle();
    }

    private void initPaint(Context context) {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    private void loadBitmaps(Context context, int fullStarResId, int emptyStarResId) {
        fullStar = BitmapFactory.decodeResource(context.getResources(), fullStarResId);
        emptyStar = BitmapFactory.decodeResource(context.getResources(), emptyStarResId);
    }

    public void setRating(float r) {
        // Rounds to the nearest tenth: 3.46 becomes 34.6+0.5 = 35.1, truncated to 35. getRating
        // then returns 3, because integer division drops the fraction.
        rating = CommonUtils.clamp((int) (r * 10 + 0.5f), 0, maxStars * 10);
        invalidate();
    }

    public int getRating() {
        return rating / 10;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) {
            return super.onTouchEvent(event);
        }

        // Still returns true, so the gesture is consumed even though nothing can be rated.
        if (fullStar == null || emptyStar == null || maxStars <= 0) {
            return true;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Falls through on purpose so that DOWN also sets the rating from the touch
                // position.
                ratingOnDown = rating;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                computeLayout();
                if (trackWidth <= 0 || trackHeight <= 0) {
                    break;
                }

                // Maps x to a whole star count. For example, with drawWidth 200, 5 stars and a
                // touch 50px right of offsetX, this gives 1.25+1 = 2 stars. Touches left of the
                // row give values at or below zero, which the clamp turns into 0.
                int n = (int) ((event.getX() - offsetX) * maxStars / drawWidth + 1);
                rating = CommonUtils.clamp(n, 0, maxStars) * 10;
                invalidate();
                break;
        }

        // CANCEL leaves the value from the last MOVE in place but can still notify.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (rating != ratingOnDown && changeListener != null) {
                changeListener.run();
            }
        }
        return true;
    }

    private void computeLayout() {
        if (fullStar == null || emptyStar == null || maxStars <= 0) {
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        trackWidth = getWidth() - paddingLeft - paddingRight;
        trackHeight = getHeight() - paddingTop - paddingBottom;
        if (trackWidth <= 0 || trackHeight <= 0) {
            return;
        }

        starBitmapWidth = fullStar.getWidth();
        starBitmapHeight = fullStar.getHeight();
        // Total row width in bitmap units: the star count times the per-star unit. That unit is
        // the bitmap height in scaleByHeight mode, otherwise starWidth if set, else the bitmap
        // width.
        int trackTotalWidth = (scaleByHeight ? starBitmapHeight : (starWidth != 0 ? starWidth : starBitmapWidth)) * maxStars;
        // Height the row would have if it filled the width. With 40x40 stars, 5 stars and a 300x50
        // track, this is 300*40/200 = 60, which is not below 50. The row is therefore fitted to
        // the height: drawHeight 50, drawWidth 200*50/40 = 250, and offsetX = paddingLeft+25.
        drawHeight = (int) ((float) trackWidth * starBitmapHeight / trackTotalWidth);
        if (drawHeight < trackHeight) {
            // track aspectRation > star aspect ratio
            drawWidth = trackWidth;
        } else {
            // track aspectRation < star aspect ratio
            drawHeight = (int) (trackHeight);
            drawWidth = (int) ((float) trackTotalWidth * trackHeight / starBitmapHeight);
        }
        offsetX = (int) (paddingLeft + (float) (trackWidth - drawWidth) * 0.5f);
        offsetY = (int) (paddingTop + (float) (trackHeight - drawHeight) * 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fullStar == null || emptyStar == null || maxStars <= 0) {
            return;
        }

        computeLayout();
        if (trackWidth <= 0 || trackHeight <= 0) {
            return;
        }

        // This local shadows the starWidth field and holds the width of one slot in the fitted
        // row.
        float starWidth = (float) drawWidth / maxStars;
        float sectionWidth = starWidth;
        float x = offsetX;
        // Slots here are sized for a square star, so the bitmap is drawn at its own aspect ratio
        // and centred in the slot.
        if (scaleByHeight) {
            float starScaleX = (float) starBitmapWidth / starBitmapHeight;
            sectionWidth = starWidth * starScaleX;
            x += (starWidth - sectionWidth) * 0.5f;
        } else if (this.starWidth != 0) {
            float starScaleX = (float) starBitmapWidth / this.starWidth;
            sectionWidth = starWidth * starScaleX;
            x += (starWidth - sectionWidth) * 0.5f;
        }
        dstRect.top = offsetY;
        dstRect.bottom = offsetY + drawHeight;
        for (int i = 0; i < maxStars; ++i) {
            dstRect.left = x;
            // Only the star holding the fractional part is split. At rating 35, star 3 gets a
            // ratio of 0.5, so a 40px-wide bitmap draws its left 20px from fullStar and its right
            // 20px from emptyStar.
            if (i * 10 < rating && rating < (i + 1) * 10) {
                float fullWidthRatio = (float) (rating - i * 10) / 10;
                srcRect.top = 0;
                srcRect.bottom = starBitmapHeight;
                int srcSplitPos = (int) ((float) starBitmapWidth * fullWidthRatio);
                if (srcSplitPos > 0) {
                    srcRect.left = 0;
                    srcRect.right = srcSplitPos;
                    dstRect.right = x + fullWidthRatio * sectionWidth;
                    canvas.drawBitmap(fullStar, srcRect, dstRect, paint);
                }
                if (srcSplitPos < starBitmapWidth) {
                    srcRect.left = srcSplitPos;
                    srcRect.right = starBitmapWidth;
                    dstRect.left = x + fullWidthRatio * sectionWidth;
                    dstRect.right = x + sectionWidth;
                    canvas.drawBitmap(emptyStar, srcRect, dstRect, paint);
                }
            } else {
                dstRect.right = x + sectionWidth;
                // A whole star is full once its upper bound in tenths is at or below the rating;
                // otherwise it is empty.
                canvas.drawBitmap(((i + 1) * 10 <= rating ? fullStar : emptyStar), null, dstRect, paint);
            }
            x += starWidth;
        }
    }
}
