/*
 * Draws one toolbar button as a View: a background layer for the selected or pressed state, an
 * optional blinking hint layer, the main image (or two images joined by an arrow), a tinted
 * overlay bitmap, a menu arrow, and up to two progress bars with text labels. Setters store state
 * in public fields and usually call invalidate, and onDraw reads all of it on each frame. Enabled,
 * selected and image changes are passed on to cloneItem when one is set. The state bitmaps are
 * static and decoded on first use, so all items share one copy of each. Blinking and the shrink
 * animation keep going by posting further invalidations from onDraw.
 */
package com.mimeno.jcross;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.AttrIds;
import unnamed.CommonUtils;
import unnamed.IndexUtil;
import unnamed.ItemRules;
import unnamed.ItemTextStyle;

public class ToolbarItem extends View {
    /** The hint a long press shows (LongClickHandler 3); 0: none. */
    public int hintRes;


  /**
   * Shared by every instance and decoded on first use in onDraw; the White variants are used when
   * the parent toolbar's lite flag is set.
   */
  public static Bitmap selectedBitmap, pressedBitmap, selectedBitmapWhite, pressedBitmapWhite;
  public static Bitmap menuArrowBitmap, menuArrowLiteBitmap;
  public static Bitmap tutorBitmap;
  public static Bitmap convertArrowBitmap;

  // animation remaining time, 0:no animation
  public int animationRemaining;
  /**
   * When false, the blinking hint layer is skipped while the item is drawn selected.
   */
  public boolean blinkWhileSelected;

  /**
   * Resource ids of imageBitmap and secondImageBitmap; setImageResource and setImageResource2
   * compare against them to skip reloading the same resource.
   */
  public int bitmapId, secondBitmapId;
  public boolean ofsRelative; // backgrounds fill the item instead of keeping their aspect
  /**
   * Added to every drawn rectangle, shifting all layers by this many pixels.
   */
  public int ofsLeft, ofsTop;
  /**
   * Inset on each side of the image; onDraw lowers it by minPadding when the item is selected,
   * pressed or accent-locked, and raises it by 2 dp for selectable items on a lite toolbar.
   */
  public int padding;
  public int minPadding;
  public Bitmap imageBitmap;
  public Bitmap secondImageBitmap; // for convert arrow mode
  public ItemRules desc;
  public int userInd;
  public int bgResId;
  public int bgColor;
  /**
   * While set, the View stays enabled for touch regardless of enabledState, selection is not drawn
   * and the image is drawn fully opaque.
   */
  public boolean editMode;
  public PorterDuffColorFilter imageColorFilter;
  /**
   * Used on the image instead of imageColorFilter during the on half of a blink; when null, the
   * tutor background bitmap is drawn instead.
   */
  public ColorFilter blinkColorFilter;
  /**
   * Blocks the pressed state in onTouchEvent.
   */
  public boolean locked;
  /**
   * Keeps the overlay bitmap at full alpha when the image is dimmed.
   */
  public boolean accent;
  public boolean srcDragging;
  public PorterDuffColorFilter bgColorFilter;
  // draws image, arrow and second image side by side
  public boolean convertArrowMode;

  /**
   * Links an item to a copy of it; setEnabled, setSelected, setImageAndId and setImageResource
   * repeat their change on cloneItem.
   */
  public ToolbarItem origItem;
  public ToolbarItem cloneItem;

  /**
   * Set through setAccent; counts like selection for padding and alpha but draws no selection
   * background.
   */
  public boolean accentLocked;
  public int itemId;
  public boolean selectable;
  /**
   * The enabled state callers ask for, kept apart from View's enabled flag, which edit mode
   * overrides.
   */
  public boolean enabledState = true;
  /**
   * Tracked by onTouchEvent and used to draw the pressed background.
   */
  public boolean pressed;
  public boolean transparent;
  public boolean halfTransparent;
  /**
   * When positive and smaller than the view's size, drawing is limited to this width (fixedHeight
   * likewise), starting at the top-left.
   */
  public int fixedWidth;
  public int fixedHeight;

  public boolean showMenuArrow;
  /**
   * When set, suppresses the 0xd0 dimming that selectable and half-transparent items otherwise
   * get.
   */
  public boolean selectableFlag;
  public float density;
  public final int unsetId = -1;
  /**
   * 0 fits the overlay into the padded area like the image; a nonzero value scales it relative to
   * that area, or to the whole item when overlayAbsPos, and places it at overlayOffsetX and
   * overlayOffsetY as fractions of that size.
   */
  public float overlayScale;
  public float overlayOffsetX, overlayOffsetY;
  public boolean overlayAbsPos;
  public ToolbarItem selectedItem;

  /**
   * Scratch objects reused by each draw so onDraw allocates nothing; destRect is overwritten by
   * each layer in turn.
   */
  public final Rect destRect = new Rect();
  public final RectF barRectF = new RectF();
  public final Paint imagePaint = new Paint();
  public final Paint bitmapPaint = new Paint();
  public Bitmap bgBitmap2; // overlay drawn over the image
  public boolean blinking;
  /**
   * Alpha of the pressed and selected background layers; setHighlighted sets selectedAlpha to 128
   * for a dimmed selection, and 0 skips the layer.
   */
  public int normalAlpha = 255, selectedAlpha = 255;
  /**
   * Two independent bar-and-text slots, indexed by the bar argument of the setBar methods.
   */
  public final ItemTextStyle[] bars = new ItemTextStyle[]{
      new ItemTextStyle(), new ItemTextStyle()};
  public boolean blinkPattern2;
  /**
   * Start of the blink cycle; onDraw measures the blink phase from it.
   */
  public long selTutorStartTime;
  /**
   * Time of the previous animation frame, used to measure how far animationRemaining counts down.
   */
  public long lastAnimationTime;

  public ToolbarItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Attributes are read by index from the AttrIds.TOOLBAR_ITEM array, which is recycled before
    // initPaints runs.
    TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.TOOLBAR_ITEM);
    imageBitmap = loadDrawableBitmap(bitmapId = a.getResourceId(2, 0));
    secondImageBitmap = loadDrawableBitmap(secondBitmapId =
        a.getResourceId(7, 0)); // image2
    selectable = a.getBoolean(6, false);
    ofsRelative = a.getBoolean(8, false);
    convertArrowMode = a.getBoolean(3, false);
    fixedWidth = a.getDimensionPixelSize(5, 0);
    fixedHeight = a.getDimensionPixelSize(4, 0);
    // Goes through the overridden setEnabled, so enabledState is cleared too.
    if (!a.getBoolean(0, true)) setEnabled(false);
    a.recycle();
    initPaints(context);
  }

  public ToolbarItem(Context context) {
    super(context);
    initPaints(context);
  }

  /**
   * Setup shared by both constructors: the item takes clicks but not focus, and both paints filter
   * and anti-alias scaled bitmaps.
   */
  public final void initPaints(Context context) {
    setFocusable(false);
    setClickable(true);

    Paint p = imagePaint;
    p.setFilterBitmap(true);
    p.setAntiAlias(true);

    p = bitmapPaint;
    p.setFilterBitmap(true);
    p.setAntiAlias(true);

    float density = context.getResources().getDisplayMetrics().density;
    this.density = density;
    padding = (int) context.getResources().getDimension(R.dimen.tb_ico_pad);
    // One density-independent pixel, taken off padding when the item is selected or pressed so the
    // image grows slightly.
    minPadding = (int) (density * 1);
  }

  public int getBitmapId() {
    return bitmapId;
  }

  public ToolbarItem getClone() {
    return cloneItem;
  }

  public ItemRules getDesc() {
    return desc;
  }

  /**
   * Returns 0 when no desc is set.
   */
  public int getHomeId() {
    return desc == null ? 0 : desc.homeId;
  }

  public Bitmap getImageBitmap() {
    return imageBitmap;
  }

  public int getItemId() {
    return itemId;
  }

  public ToolbarItem getOrig() {
    return origItem;
  }

  public int getPadding() {
    return padding;
  }

  public Toolbar getParentToolbar() {
    // Looked up on each call, so onDraw sees the current parent toolbar.
    return Toolbar.findToolbar(this);
  }

  public ToolbarItem getSelectedItem() {
    return selectedItem;
  }

  public int getUserInd() {
    return userInd;
  }

  public void setAccent(boolean value) {
    // Sets accentLocked, not accent; accent only affects overlay alpha.
    accentLocked = value;
  }

  /**
   * Decoded once and kept in the static field; later calls from any item reuse it.
   */
  private Bitmap getBmpBkTutor() {
    Bitmap b = tutorBitmap;
    if (b == null) tutorBitmap = b = BitmapFactory.decodeResource(
        getResources(), R.drawable.itm_tutor_bk);
    return b;
  }

  private Bitmap getBmpConvertArrow() {
    Bitmap b = convertArrowBitmap;
    if (b == null) convertArrowBitmap = b = BitmapFactory.decodeResource(
        getResources(), R.drawable.ic_convert_arrow);
    return b;
  }

  /**
   * Draws bitmap into a w by h box at (ofsLeft, ofsTop) with bitmapPaint: stretched to the box
   * when ofsRelative, otherwise kept at its aspect ratio and centered. Null, recycled or empty
   * input draws nothing.
   */
  public final void drawBitmapFitted(Canvas canvas, Bitmap bitmap, int w, int h) {
    if (bitmap == null || bitmap.isRecycled()) return;
    if (w <= 0 || h <= 0) return;
    Rect r = destRect;
    if (ofsRelative) {
      r.left = ofsLeft;
      r.top = ofsTop;
      r.right = ofsLeft + w;
      r.bottom = ofsTop + h;
    } else {
      int bbw = bitmap.getWidth();
      int bbh = bitmap.getHeight();
      // Fits the full width first and falls back to the full height if that would overflow.
      // Example: w=100, h=50 and a 40x40 bitmap give ih=100, not below 50, so iw=50, ih=50 and the
      // rectangle spans x 25 to 75, y 0 to 50.
      int ih = (int) (w * (float) bbh / (float) bbw);
      int iw;
      if (ih < h) iw = w;
      else {
        iw = (int) (h * (float) bbw / (float) bbh);
        ih = h;
      }
      r.left = (w - iw) / 2 + ofsLeft;
      r.top = (h - ih) / 2 + ofsTop;
      r.right = (w + iw) / 2 + ofsLeft;
      r.bottom = (h + ih) / 2 + ofsTop;
    }
    canvas.drawBitmap(bitmap, null, r, bitmapPaint);
  }

  /**
   * Load drawable bitmap.
   *
   * @param bmpId bitmap resource id
   * @return bitmap or null
   */
  public final Bitmap loadDrawableBitmap(int bmpId) {
    // Returns null for id 0 and for drawables that are not BitmapDrawable, such as vector or shape
    // drawables.
    if (bmpId == 0) return null;
    Drawable res = getContext().getResources().getDrawable(bmpId);
    if (!(res instanceof BitmapDrawable)) return null;
    BitmapDrawable drawable = (BitmapDrawable) res;
    return drawable.getBitmap();
  }

  /**
   * color is the slot's text color; fixed keeps its alpha as given instead of replacing it with
   * the item's alpha.
   */
  public final void setBarColor(int bar, int color, boolean fixed) {
    ItemTextStyle s = bars[bar];
    s.color = color;
    s.fixedColor = fixed;
    invalidate();
  }

  /**
   * Icon drawn just before the slot's text; id 0 clears it.
   */
  public final void setBarIcon(int bar, int resId) {
    bars[bar].icon = resId == 0 ? null :
        ((BitmapDrawable) getResources().getDrawable(resId)).getBitmap();
  }

  /**
   * ofsY is added to the item's vertical center to get the bar's top, and the bar is centered
   * horizontally at the given width.
   */
  public final void setBarLayout(int bar, int ofsY, int width, int height, int barColor,
      boolean vertical) {
    ItemTextStyle s = bars[bar];
    s.barOffsetY = ofsY;
    s.barWidth = width;
    s.barHeight = height;
    s.barVertical = vertical;
    s.barColor = barColor;
  }

  /**
   * Offsets of the text position from the item's center; the x offset is scaled down for items
   * narrower than tb_ico_sz.
   */
  public final void setBarOffset(int bar, int ofsX, int ofsY) {
    ItemTextStyle s = bars[bar];
    s.iconX = ofsX;
    s.iconY = ofsY;
    invalidate();
  }

  public final void setBarText(int bar, String text) {
    // Empty text is stored as null, which onDraw treats as no text.
    bars[bar].text = CommonUtils.isNullOrEmpty(text) ? null : text;
    invalidate();
  }

  /**
   * The alignment also decides where the icon goes relative to the text.
   */
  public final void setBarTextAlign(int bar, Paint.Align align) {
    ItemTextStyle s = bars[bar];
    s.align = align;
    s.getPaint().setTextAlign(align);
  }

  public final void setBarTextSize(int bar, float size) {
    ItemTextStyle s = bars[bar];
    s.textSize = size;
    s.getPaint().setTextSize(size);
    invalidate();
  }

  public final void setBarTypeface(Typeface typeface, int bar) {
    bars[bar].getPaint().setTypeface(typeface);
    invalidate();
  }

  /**
   * Stores value capped at max; with a nonzero barThreshold, values below max / barThreshold count
   * as 0 so tiny amounts draw no bar. Example: threshold 10 and max 100 turn value 5 into 0 and
   * value 150 into 100. Threshold 0 skips the test and its division.
   */
  public final void setBarValue(int bar, int value, int max) {
    ItemTextStyle s = bars[bar];
    int threshold = s.barThreshold;
    s.barValue = threshold != 0 && value < max / threshold ? 0 :
        Math.min(value, max);
    bars[bar].barMax = max;
    invalidate();
  }

  public final void setBlinking(boolean on, boolean whileSelected) {
    // The phase restarts only when blinking switches on, so repeated calls with on=true keep the
    // running cycle.
    if (on && !blinking) selTutorStartTime = System.currentTimeMillis();
    blinking = on;
    blinkWhileSelected = whileSelected;
    invalidate();
  }

  public void setBlinkColorFilter(ColorFilter value) {
    blinkColorFilter = value;
  }

  public final void setBackgroundRes(int resId, int bgColor) {
    boolean redraw = false;
    if (bgResId != resId) {
      // The old overlay is dropped before loading the new resource; resId 0 leaves no overlay.
      if (bgBitmap2 != null) bgBitmap2 = null;
      bgResId = resId;
      if (resId != 0) bgBitmap2 = loadDrawableBitmap(resId);
      redraw = true;
    }
    // bgColor 0 means no tint, and onDraw also skips the overlay entirely while bgColor is 0.
    if (this.bgColor != bgColor) {
      this.bgColor = bgColor;
      bgColorFilter = bgColor == 0 ? null :
          new PorterDuffColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
      redraw = true;
    }
    if (redraw) invalidate();
  }

  public void setBlinkPattern2(boolean value) {
    blinkPattern2 = value;
  }

  /**
   * Takes a ready filter; bgColor is set to -1 so the nonzero check in onDraw still draws the
   * overlay, and the next setBackgroundRes call sees a changed color.
   */
  public final void setBackgroundFilter(int resId, PorterDuffColorFilter filter) {
    if (bgResId != resId) {
      if (bgBitmap2 != null) bgBitmap2 = null;
      bgResId = resId;
      if (resId != 0) bgBitmap2 = loadDrawableBitmap(resId);
    }
    bgColorFilter = filter;
    bgColor = -1;
    invalidate();
  }

  /**
   * Read by onDraw's overlay branch; scale 0 returns to plain fitting.
   */
  public final void setOverlayTransform(float scale, float offsetX, float offsetY) {
    overlayScale = scale;
    overlayOffsetX = offsetX;
    overlayOffsetY = offsetY;
  }

  public void setColorFilter(PorterDuffColorFilter value) {
    imageColorFilter = value;
  }

  public void setDesc(ItemRules desc) {
    this.desc = desc;
  }

  /**
   * Entering edit mode enables the underlying View so it receives touches; leaving it restores the
   * state kept in enabledState.
   */
  public void setEdit(boolean edit) {
    if (editMode == edit) return;
    super.setEnabled(edit || enabledState);
    editMode = edit;
    invalidate();
  }

  /**
   * Only records the state while in edit mode, so setEdit(false) can apply it later. The early
   * return on no change ends the chain at a clone already in that state.
   */
  @Override public void setEnabled(boolean enabled) {
    if (enabledState == enabled) return;
    enabledState = enabled;
    if (!editMode) super.setEnabled(enabled);
    if (cloneItem != null) {
      cloneItem.setEnabled(enabled);
    }
  }

  public void setHalfTransparent(boolean value) {
    halfTransparent = value;
    invalidate();
  }

  /**
   * Sets image and id without loading anything, then repeats both on cloneItem.
   */
  public final void setImageAndId(Bitmap bitmap, int bitmapId) {
    imageBitmap = bitmap;
    this.bitmapId = bitmapId;
    invalidate();
    if (cloneItem != null) cloneItem.setImageAndId(bitmap, bitmapId);
  }

  public void setImageBitmap(Bitmap bm) {
    setImageAndId(bm, 1);
  }

  /**
   * Reloads only when the id changes; the clone gets the loaded bitmap instead of loading it
   * again.
   */
  public void setImageResource(int resId) {
    if (bitmapId != resId) {
      imageBitmap = loadDrawableBitmap(bitmapId = resId);
      invalidate();
      if (cloneItem != null) cloneItem.setImageAndId(imageBitmap, bitmapId);
    }
  }

  /**
   * Second image for convert-arrow mode; not copied to cloneItem.
   */
  public void setImageResource2(int resId) {
    if (secondBitmapId == resId) return;
    secondImageBitmap = loadDrawableBitmap(secondBitmapId = resId);
    invalidate();
  }

  public void setItemId(int itemId) {
    this.itemId = itemId;
  }

  public void setOfsLeft(int value) {
    ofsLeft = value;
  }

  public void setOfsTop(int value) {
    ofsTop = value;
  }

  public void setOverlayAbsPos(boolean overlayAbsPos) {
    this.overlayAbsPos = overlayAbsPos;
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }

  /**
   * A positive offset moves the cycle start later, so this item's blink runs that much behind
   * others started at the same time.
   */
  public void setSelTutorTimeOfs(int tutorTimeOfs) {
    selTutorStartTime += tutorTimeOfs;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  @Override public void setSelected(boolean selected) {
    super.setSelected(selected);
    if (cloneItem != null) cloneItem.setSelected(selected);
  }

  public final void setSelectedItem(ToolbarItem item) {
    selectedItem = item;
    // Shows the chosen item's image and id on this item and its clone.
    setImageAndId(item.getImageBitmap(), item.getBitmapId());
  }

  public void setSrcDragging(boolean srcDragging) {
    if (this.srcDragging == srcDragging) return;
    this.srcDragging = srcDragging;
    invalidate();
  }

  public void setTransparent(boolean transparent) {
    this.transparent = transparent;
    invalidate();
  }

  public void setUserInd(int userInd) {
    this.userInd = userInd;
  }

  /**
   * Draws in order: state background, blink background, image (with arrow and second image in
   * convert mode), overlay, menu arrow, then bars and text; later layers reuse destRect and
   * imagePaint from earlier ones.
   */
  @Override public final void onDraw(Canvas canvas) {
    final Toolbar tb = getParentToolbar();
    final ItemTextStyle[] sb = bars;
    boolean lite = tb != null && tb.lite;
    boolean selected = isSelected() && !editMode;
    int w = getWidth(), h = getHeight();
    int fw = fixedWidth;
    // Fixed sizes only shrink the drawing area, never enlarge it.
    if (fw > 0 && fw < w) w = fw;
    int fh = fixedHeight;
    if (fh > 0 && fh < h) h = fh;
    if ((selected || pressed)) { // draw states' background
      int alpha = selected ? selectedAlpha : normalAlpha;
      // if alpha is 0, skip selection highlighting
      if (alpha != 0) {
        Bitmap selLayer;
        Paint paint = bitmapPaint;
        // bitmapPaint is shared with the other fitted draws, so its alpha is set back to 255 right
        // after.
        if (alpha != 255) paint.setAlpha(alpha);
        if (selected) {
          if (lite) {
            selLayer = selectedBitmapWhite;
            if (selLayer == null) selectedBitmapWhite = selLayer = BitmapFactory.decodeResource(
                getResources(), R.drawable.itm_sel_bk_white);
          } else {
            selLayer = selectedBitmap;
            if (selLayer == null) selectedBitmap = selLayer = BitmapFactory.decodeResource(
                getResources(), R.drawable.itm_sel_bk);
          }
        } else {
          if (lite) {
            selLayer = pressedBitmapWhite;
            if (selLayer == null) pressedBitmapWhite = selLayer = BitmapFactory.decodeResource(
                getResources(), R.drawable.itm_pressed_bk_white);
          } else {
            selLayer = pressedBitmap;
            if (selLayer == null) pressedBitmap = selLayer = BitmapFactory.decodeResource(
                getResources(), R.drawable.itm_pressed_bk);
          }
        }
        drawBitmapFitted(canvas, selLayer, w, h);
        if (alpha != 255) paint.setAlpha(255);
      }
    }
    boolean filterByTime = false;
    // draw blinking tutorial background
    if (blinking && (!selected || blinkWhileSelected)) {
      Bitmap tutorBitmap = null;
      int time = (int) (System.currentTimeMillis() - selTutorStartTime);
      boolean secondPhase = time % 4000 >= 2000;
      time = time % 1000;
      filterByTime = blinkPattern2 ? time < 500 && secondPhase : time < 500;
      if (filterByTime) {
        if (blinkColorFilter == null) tutorBitmap = getBmpBkTutor();
      } else time -= 500;
      // Schedules the next frame just after the current half-second ends: at time 300 the delay is
      // 210 ms; at 700, time becomes 200 and the delay 310 ms.
      postInvalidateDelayed(510 - time);
      if (tutorBitmap != null) drawBitmapFitted(canvas, tutorBitmap, w, h);
    }
    final Paint p = imagePaint;
    // Image alpha by priority: 0x40 while dragged, full in edit mode, 0x90 when disabled or
    // transparent, 0xd0 for selectable or half-transparent items not selected, pressed, accented
    // or flagged, else full; non-fixed text colors reuse it.
    int alpha2 =
        srcDragging ? 0x40 :
            (editMode ? 0xff : // ignore normal item drawing in edit mode
                (!enabledState || transparent ? 0x90 :
                    ((selectable || halfTransparent) && !selectableFlag && !selected
                        && !accentLocked &&
                        !pressed ?
                        0xd0 : 0xff)));
    p.setAlpha(alpha2);
    int padding = this.padding;
    // accentLocked counts only outside edit mode; selected already excludes it.
    if (selected || pressed || accentLocked && !editMode) {
      // subtract selection padding
      int pad0 = minPadding;
      if (pad0 > 0) padding = Math.max(padding - pad0, 0);
    } else if (selectable) {
      padding += (int) ((lite ? 2 : 0) * density);
    }
    // Shrink animation: animationRemaining counts down by real elapsed time and redraws itself
    // until it reaches 0.
    if (animationRemaining > 0) {
      long now = System.currentTimeMillis();
      int timePassed = (int) (now - lastAnimationTime);
      // Passed through clampInt with bounds 0 and 100, so a long gap since the previous frame
      // cannot skip most of the animation at once.
      timePassed = CommonUtils.clampInt(timePassed, 0, 100);
      lastAnimationTime = now;
      animationRemaining -= timePassed;
      if (animationRemaining > 0) {
        // One more than half the smaller side, so a padding of pad0 leaves a negative inner area
        // and nothing inside it is drawn.
        int pad0 = Math.min(w, h) / 2;
        pad0++;
        if (animationRemaining < 300) {
          // In the last 300 ms padding eases linearly from pad0 back to its normal value. Example:
          // w=h=48, padding 8, 250 ms left: pad0=25 and padding = 8 + 17*250/300 = 22.
          padding = padding + (pad0 - padding) * animationRemaining / 300;
        } else {
          padding = pad0;
        }
        postInvalidateOnAnimation();
      } else animationRemaining = 0;
    }
    final int fullW = w, fullH = h;
    w -= padding * 2;
    h -= padding * 2;
    // Image, overlay, menu arrow, bars and text are all skipped when padding leaves no room.
    if (w > 0 && h > 0) {
      Rect r = destRect;
      // draw image
      if (imageBitmap != null && !imageBitmap.isRecycled()) {
        int width = imageBitmap.getWidth();
        int height = imageBitmap.getHeight();
        // In convert-arrow mode the fit uses 2.5 times the image width so image, arrow and second
        // image fit side by side.
        if (convertArrowMode) width *= 2.5f;
        int h2 = (int) (w * (float) height / (float) width);
        int w2;
        if (h2 < h) w2 = w;
        else {
          w2 = (int) (h * (float) width / (float) height);
          h2 = h;
        }
        // Each image takes 10/25 of the fitted width and the arrow half of that: for w2=100, image
        // 40, arrow 20, second image 40.
        int imgW = convertArrowMode ? w2 * 10 / 25 : w2;
        // adjust position
        r.left = IndexUtil.centerOffset(w, w2, 2, padding) + ofsLeft;
        r.top = IndexUtil.centerOffset(h, h2, 2, padding) + ofsTop;
        r.right = r.left + imgW;
        r.bottom = r.top + h2;
        // The blink filter replaces the normal tint during the on half of a blink.
        if (filterByTime && blinkColorFilter != null) p.setColorFilter(blinkColorFilter);
        else if (imageColorFilter != null) p.setColorFilter(imageColorFilter);
        canvas.drawBitmap(imageBitmap, null, r, p);
        if (convertArrowMode) {
          Bitmap arrow = getBmpConvertArrow();
          if (arrow != null) {
            r.left = r.right;
            r.right = r.left + (imgW / 2);
            canvas.drawBitmap(arrow, null, r, p);
          }
          if (secondImageBitmap != null &&
              !secondImageBitmap.isRecycled()) {
            // Placed so it ends where a centered span of width w2 would end.
            r.right = padding + (w + w2) / 2 + ofsLeft;
            r.left = r.right - imgW;
            canvas.drawBitmap(secondImageBitmap, null, r, p);
          }
        }
        // Mirrors the condition that set a filter, so imagePaint leaves this block without one.
        if (filterByTime && blinkColorFilter != null || imageColorFilter != null)
          p.setColorFilter(null);
      }
      // draw image overlay
      if (bgBitmap2 != null && !bgBitmap2.isRecycled() && bgColor != 0) {
        int width = bgBitmap2.getWidth();
        int height = bgBitmap2.getHeight();
        if (overlayScale == 0) {
          int h2 = (int) (w * (float) height / (float) width);
          int w2;
          if (h2 < h) w2 = w;
          else {
            w2 = (int) (h * (float) width / (float) height);
            h2 = h;
          }
          // adjust position
          r.left = IndexUtil.centerOffset(w, w2, 2, padding) + ofsLeft;
          r.top = IndexUtil.centerOffset(h, h2, 2, padding) + ofsTop;
          r.right = r.left + w2;
          r.bottom = r.top + h2;
        } else {
          // padding now holds only the change from this.padding, such as minus minPadding when
          // selected, so the reference box covers the whole item instead of the padded image area.
          if (overlayAbsPos) padding -= this.padding;
          float w0 = overlayAbsPos ? fullW - padding - padding : w;
          float w2 = w0 * overlayScale;
          float h0 = overlayAbsPos ? fullH - padding - padding : h;
          float h2 = overlayScale * h0;
          float h3 = w2 * (float) height / (float) width;
          float w3;
          if (h3 < h2) w3 = w2;
          else {
            w3 = (float) width * h2 / (float) height;
            h3 = h2;
          }
          float ofsX = padding;
          float ofsY = padding;
          // adjust position
          r.left = (int) ((w2 - w3) / 2 + (overlayOffsetX * w0 + ofsX) + ofsLeft);
          r.top = (int) ((h2 - h3) / 2 + (overlayOffsetY * h0 + ofsY) + ofsTop);
          r.right = r.left + (int) w3;
          r.bottom = r.top + (int) h3;
        }
        // An accented overlay is drawn opaque even when the image is dimmed; the dimmed alpha is
        // restored afterwards for the menu arrow.
        if (accent && alpha2 != 255) p.setAlpha(255);
        p.setColorFilter(bgColorFilter);
        canvas.drawBitmap(bgBitmap2, null, r, p);
        p.setColorFilter(null);
        if (accent && alpha2 != 255) p.setAlpha(alpha2);
      }
      if (showMenuArrow) {
        Bitmap menuArrow;
        if (lite) {
          menuArrow = menuArrowLiteBitmap;
          if (menuArrow == null) menuArrowLiteBitmap = menuArrow =
              BitmapFactory.decodeResource(
                  getResources(), R.drawable.ic_menu_ex_arrow_lite);
        } else {
          menuArrow = menuArrowBitmap;
          if (menuArrow == null) menuArrowBitmap = menuArrow =
              BitmapFactory.decodeResource(
                  getResources(), R.drawable.ic_menu_ex_arrow);
        }
        if (menuArrow != null) {
          // The arrow uses the normal padding minus minPadding, so it does not move with selection
          // or the shrink animation.
          int arrowPad = this.padding;
          int pad0 = minPadding;
          // subtract selection padding
          if (pad0 > 0) arrowPad = Math.max(arrowPad - pad0, 0);
          int aw = fullW - arrowPad * 2;
          int ah = fullH - arrowPad * 2;
          if (aw > 0 && ah > 0) {
            int width = menuArrow.getWidth();
            int height = menuArrow.getHeight();
            int h2 = (int) (aw * (float) height / (float) width);
            int w2;
            if (h2 < ah) w2 = aw;
            else {
              w2 = (int) (ah * (float) width / (float) height);
              h2 = ah;
            }
            // adjust position
            r.left = IndexUtil.centerOffset(aw, w2, 2, arrowPad) + ofsLeft;
            r.top = IndexUtil.centerOffset(ah, h2, 2, arrowPad) + ofsTop;
            r.right = (aw + w2) / 2 + arrowPad + ofsLeft;
            r.bottom = (ah + h2) / 2 + arrowPad + ofsTop;
            canvas.drawBitmap(menuArrow, null, r, p);
          }
        }
      }
      // draw progress bars and texts
      if (animationRemaining <= 100) {
        float textSizeMul = 0;
        for (ItemTextStyle s : sb) {
          if (s.barMax > 0 && s.barValue > 0 && s.barWidth > 0 && s.barHeight > 0) {
            // bar metrics
            float w2 = s.barWidth;
            float h2 = s.barHeight;
            float x = (int) (fullW * 0.5f - w2 * 0.5f + ofsLeft);
            RectF rf = barRectF;
            rf.left = x;
            float y = rf.top = (int) (fullH * 0.5f + s.barOffsetY + ofsTop);
            rf.bottom = y + h2;
            if (s.barVertical) {
              rf.right = x + w2;
              // Vertical bars grow up from the bottom, horizontal ones to the right: width 40 with
              // value 3 of max 4 fills 30.
              rf.top = (int) (rf.bottom - h2 * s.barValue / s.barMax);
            } else {
              rf.right = (int) (x + w2 * s.barValue / s.barMax);
            }
            // draw bar
            Paint tp = s.getPaint();
            tp.setColor(s.barColor);
            canvas.drawRoundRect(rf, 3 * density, 3 * density, tp);
          }
          if (!CommonUtils.isNullOrEmpty(s.text)) {
            // Loaded at most once per draw, and only if some slot has text.
            if (textSizeMul == 0) textSizeMul = getResources().getDimension(R.dimen.tb_ico_sz);
            Paint textPaint = s.getPaint();
            int textColor = s.color;
            if (!s.fixedColor) // use item alpha
              textColor = textColor & 0x00ffffff | alpha2 << 24;
            // During the animation's last 100 ms text alpha fades in: with 40 ms left, 255 becomes
            // 255*60/100 = 153.
            int ltr2 = animationRemaining;
            if (ltr2 > 0) // animate item by changing alpha value
              textColor = textColor & 0x00ffffff |
                  CommonUtils.clampInt((int) (
                          (float) (textColor >>> 24)
                              * (100 - ltr2) / 100),
                      0, 255) << 24;
            textPaint.setColor(textColor);
            // Below the tb_ico_sz width the horizontal text offset is scaled by the width ratio;
            // wider items use it unscaled.
            float textSize2 = Math.min((float) fullW / textSizeMul, 1);
            float txtX = s.iconX * textSize2 + fullW * 0.5f + ofsLeft;
            float txtY = fullH * 0.5f + s.iconY + s.textSize + ofsTop;
            if (s.icon != null) {
              Rect cr = destRect;
              int cw = s.iconSize;
              if (cw == 0) cw = s.icon.getWidth();
              // place the icon just before the aligned text start
              textPaint.getTextBounds(s.text, 0, s.text.length(), cr);
              int tw = cr.width();
              float alignOfs = s.align == Paint.Align.CENTER ? tw * 0.5f :
                  s.align == Paint.Align.RIGHT ? tw : 0;
              // The icon is a square of side iconSize, or the icon's own width when iconSize is 0.
              cr.left = (cr.right = (int) (txtX - alignOfs - s.textOffsetX)) - cw;
              cr.top = (cr.bottom = (int) (s.textOffsetY + txtY)) - cw;
              canvas.drawBitmap(s.icon, null, cr, textPaint);
            }
            // The outline is drawn first in stroke style, then style and color are restored and
            // the fill drawn over it.
            if (s.strokeColor != 0) {
              textPaint.setStyle(Paint.Style.STROKE);
              // Without a fixed color the stroke is black at the item's alpha.
              int strokeColor = s.fixedColor ? s.strokeColor : alpha2 << 24;
              ltr2 = animationRemaining;
              if (ltr2 > 0) strokeColor = CommonUtils.clampInt((int) (
                  (float) (strokeColor >>> 24) * (100 - ltr2) / 100), 0, 255) << 24;
              textPaint.setColor(strokeColor);
              canvas.drawText(s.text, txtX, txtY, textPaint);
              textPaint.setStyle(Paint.Style.FILL);
              textPaint.setColor(textColor);
            }
            canvas.drawText(s.text, txtX, txtY, textPaint);
          }
        }
      }
    }
  }

  /**
   * pressed is set only on a down event while the item is usable, and cleared on up or cancel;
   * View's own handling still runs and gives the result.
   */
  @Override public final boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        pressed = false;
        postInvalidate();
        break;
      case MotionEvent.ACTION_DOWN:
        if (enabledState && !editMode && !locked && isClickable()) pressed = true;
        invalidate();
    }
    return super.onTouchEvent(event);
  }

  @Override
  public final String toString() {
    return "ToolbarItem itemId: " + itemId;
  }

  /**
   * Marks the item as the chosen one of its toolbar (the game screen's tools): shown selected;
   * dimmed shows it with a half-strong selection (the toolbar's default item while another item of
   * its slot is chosen).
   */
  public final void setHighlighted(boolean on, boolean dimmed) {
    // onDraw uses this alpha for the selection background only.
    selectedAlpha = dimmed ? 128 : 255;
    setSelected(on);
    invalidate();
  }

  /** The bar outline's width and background alpha (PageDungeon's pet cells set them). */
  public int barStroke;
  public int barAlpha;
}
