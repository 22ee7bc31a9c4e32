/*
 * Draws a row of star bitmaps for a rating kept in tenths of a star, and can let the user set that
 * rating by touch. A single value, ratingHiX10, fills the stars from the left. In the range modes
 * a second value, ratingLowX10, marks the start of a selected span, which is drawn over a beige
 * background. Both onDraw and onTouchEvent call computeLayout first, so the star strip always
 * follows the current view size and padding. A touch gesture moves one end of the range, running
 * onChangingListener as that end changes and onChangedListener when the gesture ends on a
 * different value.
 */
package com.mimeno.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mimeno.jcross.R;

import unnamed.AttrIds;
import unnamed.CommonUtils;

public class RatingBar extends View {

    /**
     * The paint is shared by every draw. onDraw restores its alpha and colour filter at the end so
     * these settings do not carry into the next frame.
     */
    public final Paint paint;

    /**
     * Both rectangles are reused across draws. dstRect holds the target area on screen and srcRect
     * the part of the bitmap that is copied.
     */
    public final RectF dstRect;
    public final Rect srcRect;

    public int stars = 5;
    /**
     * Ratings are in tenths of a star, so 35 means three and a half stars. ratingHiX10 is the
     * filled amount and ratingLowX10 the start of a selected range. In the range modes
     * onTouchEvent keeps the two at least max(9, step) apart.
     */
    public int ratingLowX10 = 0, ratingHiX10 = 0;
    /**
     * util_lastRatingValue is the last value reported to onChangingListener. util_draggingLow says
     * which end the current gesture moves and is chosen on ACTION_DOWN.
     */
    public int util_lastRatingValue;
    public boolean util_draggingLow;
    public final boolean rangeSelectable;
    public final boolean scaleByHeight;
    public final boolean rangeHighlight;
    public final int starSize;
    public boolean inputEnabled;
    /**
     * Touch granularity in tenths: 10 snaps to whole stars and 5 to half stars.
     */
    public int step = 10;

    /**
     * Set by computeLayout. barWidth and barHeight are the padded content area, starWidth and
     * starHeight the whole star strip (all stars together, not one star), and bitmapWidth and
     * bitmapHeight the full-star bitmap size.
     */
    public int barWidth, barHeight;

    public int starWidth, starHeight;
    public int bitmapWidth, bitmapHeight;

    /**
     * The top-left corner of the centred star strip, padding included.
     */
    public int offsetX, offsetY;

    public Bitmap emptyStarBitmap, fullStarBitmap;
    /**
     * Alpha applied to pieces drawn with emptyStarBitmap; 0 means they are drawn opaque.
     */
    public int dimAlpha = 0;
    public PorterDuffColorFilter colorFilter;

    public void setOnChangedListener(Runnable onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    public void setOnChangingListener(Runnable onChangingListener) {
        this.onChangingListener = onChangingListener;
    }

    /**
     * Value of the dragged end at ACTION_DOWN. onChangedListener runs only if the gesture ends
     * with a different value.
     */
    public int touchStartValue;

    public Runnable onChangedListener;
    public Runnable onChangingListener;


    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);


        dstRect = new RectF();
        srcRect = new Rect();

        // Attributes are read by index within AttrIds.ATTRS_GROUP_F, so each index below must
        // match that array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.ATTRS_GROUP_F);

        final int fullStar = a.getResourceId(4, 0);
        final int emptyStar = a.getResourceId(2, 0);

        dimAlpha = a.getInt(3, 0);

        stars = a.getInt(9, 5);
        inputEnabled = a.getBoolean(5, false);

        rangeSelectable = a.getBoolean(7, false);
        rangeHighlight = a.getBoolean(6, false);

        step = a.getInt(8, 10);

        // With range selection but no highlight, the range starts out covering every star, and
        // touches then move only its low end.
        if (rangeSelectable && !rangeHighlight) {
            ratingHiX10 = stars * 10;
        }

        starSize = (int) a.getDimension(1, 0);
        scaleByHeight = a.getBoolean(0, false);

        // Without a full-star resource no bitmaps are loaded. The view then draws nothing and
        // touches change nothing until loadBitmaps or setIcons is called.
        if (fullStar != 0) {
            loadBitmaps(fullStar, emptyStar, false);
        }

        a.recycle();
    }


    public final void loadBitmaps(int fullStar, int emptyStar, boolean clear) {
        // The resource must resolve to a BitmapDrawable; any other drawable type fails this cast.
        fullStarBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(fullStar)).getBitmap();
        // An empty-star id of 0, or one equal to the full-star id, reuses the full bitmap, so
        // empty stars then differ only by dimAlpha.
        if (emptyStar != fullStar && emptyStar != 0) {
            emptyStarBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(emptyStar)).getBitmap();
        } else {
            emptyStarBitmap = fullStarBitmap;
        }
        // Redraws only on request; the constructor passes false.
        if (clear) {
            invalidate();
        }
    }


    /** The list rows' name for loadBitmaps: full star, empty star, redraw. */
    public final void setIcons(int fullStar, int emptyStar, boolean redraw) {
        loadBitmaps(fullStar, emptyStar, redraw);
    }


    /**
     * Fits a strip of stars times the reference width, by bitmapHeight, into the padded area,
     * keeping its aspect ratio, then centres it. Example: a 40x40 bitmap, 5 stars, starSize 0 and
     * a 300x50 area give defaultWidth 200. The width-fit height 40*300/200 = 60 is not below 50,
     * so the strip is height-bound: starWidth 50*200/40 = 250, starHeight 50, offsetX padding+25.
     */
    public final void computeLayout() {
        if (fullStarBitmap != null && emptyStarBitmap != null && stars > 0) {
            final int paddingLeft = getPaddingLeft(),
                    paddingRight = getPaddingRight(),
                    paddingTop = getPaddingTop(),
                    paddingBottom = getPaddingBottom();
            barWidth = getWidth() - paddingLeft - paddingRight;
            barHeight = getHeight() - paddingTop - paddingBottom;

            if (barWidth > 0 && barHeight > 0) {
                bitmapWidth = fullStarBitmap.getWidth();
                bitmapHeight = fullStarBitmap.getHeight();

                // Reference width of one star, times the star count: the bitmap height when
                // scaleByHeight is set, else starSize, else the bitmap width.
                final int defaultWidth = (scaleByHeight ? bitmapHeight : (starSize == 0 ? bitmapWidth : starSize)) * stars;

                starHeight = (int) ((float) bitmapHeight * barWidth / defaultWidth);

                if (starHeight < barHeight) {
                    starWidth = barWidth;
                } else {
                    starWidth = (int) ((float) barHeight * defaultWidth / bitmapHeight);
                    starHeight = barHeight;
                }

                offsetX = (int) (paddingLeft + (float) (barWidth - starWidth) * .5f);
                offsetY = (int) (paddingTop + (float) (barHeight - starHeight) * .5f);
            }
        }
    }

    public int getRating() {
        // Integer division drops the tenths, so 35 gives 3.
        return ratingHiX10 / 10;
    }

    public int getRatingHiX10() {
        return ratingHiX10;
    }

    public int getRatingLowX10() {
        return ratingLowX10;
    }


    public int getStars() {
        return stars;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (fullStarBitmap != null && emptyStarBitmap != null && stars > 0) {
            // Layout is recomputed on every draw, so changes to size, padding or bitmaps take
            // effect without a separate call.
            computeLayout();

            if (barWidth > 0 && barHeight > 0) {
                if (colorFilter != null) {
                    paint.setColorFilter(colorFilter);
                }

                // Each star owns an equal slot of the strip. starScaledWidth is the bitmap's drawn
                // width within that slot, and leftIndent centres it when narrower. With
                // scaleByHeight the slot width equals the strip height, so the bitmap keeps its
                // aspect ratio.
                final float starSlotWidth = (float) starWidth / stars;

                float starScaledWidth, leftIndent;
                if (scaleByHeight) {
                    starScaledWidth = (float) bitmapWidth / bitmapHeight * starSlotWidth;
                    leftIndent = 0.5f * (starSlotWidth - starScaledWidth);
                } else if (starSize == 0) {
                    starScaledWidth = starSlotWidth;
                    leftIndent = 0;
                } else {
                    starScaledWidth = (float) bitmapWidth / starSize * starSlotWidth;
                    leftIndent = 0.5f * (starSlotWidth - starScaledWidth);
                }

                // Highlights the selected span over the full bar height, using integer pixels.
                // With low 20, high 40, starWidth 250 and 5 stars, it spans offsetX+100 to
                // offsetX+200.
                if (rangeSelectable || rangeHighlight) {
                    dstRect.top = 0;
                    dstRect.bottom = barHeight;

                    dstRect.left = offsetX + ratingLowX10 * starWidth / stars / 10;
                    dstRect.right = offsetX + starWidth * ratingHiX10 / stars / 10;

                    paint.setColor(getContext().getResources().getColor(R.color.katana_beige));
                    canvas.drawRect(dstRect, paint);
                }

                float x = offsetX + leftIndent;

                dstRect.top = offsetY;
                dstRect.bottom = offsetY + starHeight;

                // Tracks the alpha currently set on paint, so setAlpha is called only when it
                // changes.
                int lastAlpha = 255;


                for (int i = 0; i < stars; i++) {

                    // A star below the low end is measured against ratingLowX10 with full and
                    // empty swapped: the part under the range start shows empty and the rest full.
                    // All other stars are cut at ratingHiX10.
                    boolean is_star_low = i * 10 < ratingLowX10;

                    int cutOff = is_star_low ? ratingLowX10 : ratingHiX10;
                    dstRect.left = x;

                    // The cutoff falls strictly inside this star, so it is drawn in two pieces
                    // split at that fraction. Example: ratingHiX10 35 at star 3 gives frac 0.5,
                    // with the left half full and the right half empty.
                    if (i * 10 < cutOff && cutOff < (i + 1) * 10) {

                        final float frac = (float) (cutOff - i * 10) / 10;


                        srcRect.top = 0;
                        srcRect.bottom = bitmapHeight;

                        final int src_x = (int) (frac * bitmapWidth);


                        // This guard and the one below skip a piece that would be zero pixels wide
                        // in the bitmap.
                        if (src_x > 0) {
                            srcRect.left = 0;
                            srcRect.right = src_x;

                            dstRect.right = x + frac * starScaledWidth;

                            // In every branch, dimAlpha goes only to pieces drawn with
                            // emptyStarBitmap.
                            if (is_star_low && dimAlpha != 0) {
                                lastAlpha = dimAlpha;
                                paint.setAlpha(dimAlpha);
                            } else if (lastAlpha != 255) {
                                lastAlpha = 255;
                                paint.setAlpha(lastAlpha);
                            }

                            canvas.drawBitmap(is_star_low ? emptyStarBitmap : fullStarBitmap, srcRect, dstRect, paint);
                        }


                        if (src_x < bitmapWidth) {
                            srcRect.left = src_x;
                            srcRect.right = bitmapWidth;

                            dstRect.left = x + frac * starScaledWidth;
                            dstRect.right = x + starScaledWidth;

                            if (!is_star_low && dimAlpha != 0) {
                                lastAlpha = dimAlpha;
                                paint.setAlpha(dimAlpha);
                            } else if (lastAlpha != 255) {
                                lastAlpha = 255;
                                paint.setAlpha(lastAlpha);
                            }

                            canvas.drawBitmap(is_star_low ? fullStarBitmap : emptyStarBitmap, srcRect, dstRect, paint);
                        }


                    } else {

                        dstRect.right = x + starScaledWidth;

                        // A whole star is full when the cutoff reaches its right edge. For low
                        // stars the choice is inverted, so stars wholly below the range start show
                        // empty.
                        boolean use_full_star = (i + 1) * 10 <= cutOff;
                        Bitmap bitmap = use_full_star == is_star_low ? emptyStarBitmap : fullStarBitmap;

                        if (use_full_star == is_star_low && dimAlpha != 0) {
                            lastAlpha = dimAlpha;
                            paint.setAlpha(dimAlpha);
                        } else if (lastAlpha != 255) {
                            lastAlpha = 255;
                            paint.setAlpha(lastAlpha);
                        }
                        // A null source rectangle draws the whole bitmap into dstRect.
                        canvas.drawBitmap(bitmap, null, dstRect, paint);
                    }

                    x += starSlotWidth;
                }


                // Restores paint so the next draw starts opaque and unfiltered.
                if (lastAlpha != 255) {
                    paint.setAlpha(255);
                }
                if (colorFilter != null) {
                    paint.setColorFilter(null);
                }
            }
        }

    }

    public void setColorFilter(PorterDuffColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // When input is disabled, events go to View's default handling. When enabled, every event
        // is consumed, even if bitmaps are missing.
        if (inputEnabled) {

            if (fullStarBitmap != null && emptyStarBitmap != null && stars > 0) {

                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
                    computeLayout();

                    if (barWidth > 0 && barHeight > 0) {

                        final float x = event.getX() - offsetX;
                        // iScale is the number of steps across the strip, and pos/starWidth is the
                        // step index under the finger. Example: 5 stars, step 10, starWidth 250
                        // and x 120 give iScale 5 and index 2.4, so newRatingLowX10 is 20 and
                        // newRatingHiX10 is 30. A touch anywhere on the third star therefore rates
                        // it 3.
                        int iScale = stars * 10 / step;
                        final float pos = x * iScale;

                        int newRatingLowX10 = CommonUtils.clampInt(
                                (int) (pos / starWidth), 0, iScale
                        ) * step;

                        int newRatingHiX10 = CommonUtils.clampInt(
                                (int) (pos / starWidth + 1f), 0, iScale
                        ) * step;

                        // Only ACTION_DOWN picks which end moves. In range-highlight mode it is
                        // the low end when the touch is nearer to it than to the high end, or left
                        // of it. In select-only range mode it is always the low end; otherwise it
                        // is the high end.
                        if (action == MotionEvent.ACTION_DOWN) {
                            util_draggingLow = false;

                            util_draggingLow = util_draggingLow ||
                                    rangeSelectable && rangeHighlight
                                            &&
                                            (
                                                    Math.abs(ratingLowX10 - newRatingLowX10) < Math.abs(ratingHiX10 - newRatingHiX10)
                                                            ||
                                                            newRatingLowX10 < ratingLowX10
                                            )

                                    || rangeSelectable && !rangeHighlight;

                            util_lastRatingValue = util_draggingLow ? ratingLowX10 : ratingHiX10;
                            touchStartValue = util_draggingLow ? ratingLowX10 : ratingHiX10;
                        }

                        // Minimum span between the two ends: one whole star at step 10, and never
                        // less than 9 tenths.
                        final int rangeMinSize = Math.max(9, step);

                        if (util_draggingLow) {
                            ratingLowX10 = CommonUtils.clampInt(newRatingLowX10, 0, ratingHiX10 - rangeMinSize);
                        } else {
                            // Outside the range modes, the high end takes the touched value
                            // directly.
                            ratingHiX10 = rangeSelectable || rangeHighlight ? CommonUtils.clampInt(newRatingHiX10, ratingLowX10 + rangeMinSize, stars * 10) : newRatingHiX10;
                        }

                        invalidate();

                    }

                }


                // Runs for every enabled event, so onChangingListener fires once per change of the
                // dragged end. util_lastRatingValue only advances when a listener exists.
                int newValue = util_draggingLow ? ratingLowX10 : ratingHiX10;

                if (newValue != util_lastRatingValue) {


                    if (onChangingListener != null) {
                        onChangingListener.run();
                        util_lastRatingValue = util_draggingLow ? ratingLowX10 : ratingHiX10;
                    }
                }

                // A cancelled gesture also commits: the value reached is kept and reported, not
                // rolled back.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if ((util_draggingLow ? ratingLowX10 : ratingHiX10) != touchStartValue) {
                        if (onChangedListener != null) {
                            onChangedListener.run();
                        }
                    }
                }
            }

            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setInput(boolean input) {
        this.inputEnabled = input;
    }

    public void setRating(float value) {
        // Rounds to the nearest tenth (3.46 gives 35), then passes the result to clampInt with
        // bounds 0 and stars*10.
        this.ratingHiX10 = CommonUtils.clampInt((int) (value * 10 + 0.5f), 0, stars * 10);
        invalidate();
    }

    /**
     * Stored as given, with no bounds or minimum-span check; setRatingHiX10 behaves the same way.
     */
    public void setRatingLowX10(int ratingLowX10) {
        this.ratingLowX10 = ratingLowX10;
        invalidate();
    }

    public void setRatingHiX10(int ratingHiX10) {
        this.ratingHiX10 = ratingHiX10;
        invalidate();
    }

    public void setRatingIntX10(int ratingHiX10) {
        this.ratingHiX10 = CommonUtils.clampInt(ratingHiX10, 0, stars * 10);
        invalidate();
    }

    /**
     * Existing ratings keep their tenths values. Only setRating and setRatingIntX10 use stars as a
     * bound, and only when they are called.
     */
    public void setStars(int stars) {
        this.stars = stars;
        invalidate();
    }


}
