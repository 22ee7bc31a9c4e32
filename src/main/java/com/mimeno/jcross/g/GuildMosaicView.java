/*
 * Shows a board picture as a grid of cells, with odd rows shifted half a cell, and reveals the
 * cells in a seeded pseudo-random order; newly earned cells fly into place, and the user can
 * optionally zoom and pan. loadMosaic must run first. It loads the picture, builds the reveal
 * order and the per-cell state, erases still-covered cells from a mutable copy, and queues the
 * animated cells as pending tiles. Each onDraw advances those tiles, copies each landed one back
 * from the untouched base bitmap, and paints tile overlays on unrevealed cells. Touch, wheel and
 * fling input change zoom and panX/panY, which updateBounds and clampPan keep inside the fitted
 * picture.
 */
package com.mimeno.jcross.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

import unnamed.BlurDrawable;
import unnamed.BuildingIcons;
import unnamed.CommonUtils;
import unnamed.IndexUtil;
import unnamed.MosaicInfo;
import unnamed.PendingTile;
import unnamed.ScaleGestureHandler;

public class GuildMosaicView extends View {
  public final static int NO_FLAG=0;
  public int groupId=0;
  public int boardId=0;
  /**
   * Grid layout for the current board; loadMosaic copies rowCount, colCount and margin from it and
   * reads useIcon to choose between an icon and a mosaic asset.
   */
  public MosaicInfo config=null;
  /**
   * When true the picture is loaded even if nothing is revealed; otherwise a board with revealEnd
   * 0 skips loading and is laid out on the default 1040x640 size.
   */
  public boolean allowEmpty=false;
  /**
   * Kept as passed; the adjusted values live in revealStart and revealEnd.
   */
  public int startOffset=0;
  public int extraCount=0;

  public int bitmapWidth=0;
  public int bitmapHeight=0;
  public int rowCount=0;
  public int colCount=0;
  /**
   * Horizontal margin in bitmap pixels on each side of the cell grid; onDraw converts it to view
   * pixels as bmpOffset.
   */
  public int margin=0;
  /**
   * Board index; selects asset number mosaicInd+1 and the digit drawn while nothing is revealed.
   */
  public int mosaicInd=-1;
  /**
   * Bitmap that is drawn; while cells are covered it is a mutable ARGB_8888 bitmap whose covered
   * cells copyCellPixels has erased or dimmed.
   */
  public Bitmap mosaicBitmap =null;
  /**
   * Untouched picture, kept only while an animation runs, as the source that landing and flying
   * tiles copy from; recycled once the last pending tile lands.
   */
  public Bitmap baseBitmap =null;

  // random seed of the reveal order
  public int seed=0;
  
  /**
   * When true no reveal order, tiles or partial background are built or drawn.
   */
  public boolean fullyRevealed=false;
  public boolean hasAnimation=false;
  // cells [0, revealStart) of the reveal order are already revealed,
  // cells [revealStart, revealEnd) fly in with the animation
  public int revealStart=0;
  public int revealEnd=0;
  /**
   * When true the concrete background fills the whole view; otherwise it is drawn only behind the
   * picture and only while cells are covered.
   */
  public boolean bkFill=false;

  public final float density;

  public final BlurDrawable concreteBg;

  /**
   * Reused on every frame so onDraw allocates nothing.
   */
  public final Rect dstRect =new Rect();
  public final RectF tileRectF=new RectF();
  public final Rect tileRect=new Rect();
  public final Paint paint=new Paint();
  /**
   * Cell size in bitmap pixels, unlike cellW and cellH in onDraw, which are in view pixels.
   */
  public int cellWidth=0;
  public int cellHeight=0;



  /**
   * Time of the last animation step; frame deltas are measured from it.
   */
  public long lastFrameTime=0;
  /**
   * PendingTile objects still to land; null when no animation runs.
   */
  public ArrayList pendingTiles =null;
  /**
   * Optional ancestor; while set, the animation waits until this view is shown and overlaps that
   * ancestor's visible area.
   */
  public View aniVisParent=null;
  public final Rect aniVisRect=new Rect();
  public final Rect viewRect=new Rect();
  /**
   * Tile image, cached together with its resource id tileResId.
   */
  public Bitmap tileBitmap=null;
  public int tileResId=0;

  /**
   * Enables the pan and zoom transform and the touch handling; without it the picture is centred
   * and letterboxed, and touches go to View.
   */
  public boolean zoomPanMode=false;
  public ScaleGestureDetector scaleDetector;
  /**
   * Pointer id used as the one-finger pan anchor after a pinch; -1 makes the next single-pointer
   * event re-anchor lastX and lastY instead of panning.
   */
  public int activePointerId;
  public boolean pinching;
  public boolean pinchEnded;
  public float pinchSpan;
  public float pinchStartSpan;
  public float touchX;
  public float touchY;
  public float downX;
  public float downY;
  public float lastX;
  public float lastY;
  public boolean dragging;
  public boolean tapPending;
  public int viewW;
  public int viewH;
  /**
   * Pan limits that updateBounds derives from the fitted picture size and the zoom.
   */
  public int minPanX;
  public int maxPanX;
  public int minPanY;
  public int maxPanY;
  public int offsetX;
  public int offsetY;
  /**
   * Point of the scaled picture, in scaled pixels, that sits at the view centre; offsetX and
   * offsetY are this value minus half the view size.
   */
  public float panX;
  public float panY;
  public VelocityTracker velocityTracker;
  public float maxFlingVelocity;
  public Scroller scroller;
  /**
   * 0.98 is both the default and the minimum; targetZoom is the clamped request that zoomAt and
   * applyZoom copy into zoom.
   */
  public float zoom=0.98f;
  public float targetZoom=zoom;

  // ---- cell reveal ----

  public byte[] cellState=null; // 0=unassigned, 1=covered, 2=revealed, 3..6=shaded above a covered cell
  public byte[] cellCoords=null; // row,column byte pairs in reveal order
  public int cellCount=0; // rowCount*colCount
  public int scanRow=0; // cursor row for countEmptyCells
  public int[] pixelBuf=null; // reusable pixel buffer for copyCellPixels
  public int loadIndex=-1;

  /**
   * Replaces the current board by freeing the previous bitmaps and tile list, then rebuilding
   * everything for board b_id of group g_id. _startOffset counts the cells of the reveal order
   * that are already revealed, where a negative value means all of them, and _extraCount counts
   * the cells that should fly in now.
   */
  public final void loadMosaic(
    int g_id,
    int b_id,
    MosaicInfo c,
    boolean _allowEmpty,
    int _startOffset,
    int _extraCount
  ) {
    loadIndex=-1;
    if(mosaicBitmap !=null){
      mosaicBitmap.recycle();
      mosaicBitmap =null;
    }
    if(baseBitmap !=null){
      baseBitmap.recycle();
      baseBitmap =null;
    }
    if(pendingTiles !=null){
      pendingTiles.clear();
      pendingTiles =null;
    }
    cellState=null;
    cellCoords=null;
    pixelBuf=null;
    groupId=g_id;
    boardId=b_id;
    config=c;
    allowEmpty=_allowEmpty;
    startOffset=_startOffset;
    extraCount=_extraCount;
    rowCount=c.rowCount;
    colCount=c.colCount;
    margin=c.margin;
    mosaicInd=b_id;
    // For a given seed and grid size the order generated below is always the same, so revealStart
    // names the same prefix of it on every load.
    seed=IndexUtil.hashIndex(b_id, 17, g_id, 1);
    // Partial reveal
    cellCount=rowCount*colCount;
    if(_startOffset<0) _startOffset=cellCount;
    // At most 20 cells animate and the surplus counts as already revealed; for example, start 30
    // and extra 25 become start 35 and extra 20, so cells 35 to 54 animate.
    if(_extraCount>20) {
      _startOffset+=(_extraCount-20);
      _extraCount=20;
    }
    revealStart=CommonUtils.clampInt(_startOffset, 0, cellCount);
    revealEnd=CommonUtils.clampInt(_startOffset+_extraCount, 0, cellCount);
    final int initRevealed=revealEnd-revealStart;
    // With no revealed cell and no allowEmpty, no picture is loaded, which leaves mosaicBitmap
    // null and leads to the early return below.
    final boolean showContent=(revealEnd>0||allowEmpty);
    fullyRevealed=(revealStart==cellCount);
    hasAnimation=(initRevealed>0);
    if(showContent) {
      // nothing revealed yet and no animation pending
      final boolean grayscale=(!fullyRevealed&&!hasAnimation);
      try {
        Bitmap b=null;
        if(c.useIcon) {
          BuildingIcons bi=BuildingIcons.instance;
          if(bi==null) {
            bi=new BuildingIcons(21, false);
            bi.queue=new ArrayList<>();
            bi.cache=new WeakHashMap<>();
            BuildingIcons.instance=bi;
          }
          b=bi.loadIcon(b_id, this, grayscale);
        } else {
          String mp=String.format(Locale.US, "mosaic/mosaic%d.jpg", mosaicInd+1);
          b=UApp.loadAsset(mp, false, grayscale, grayscale, 1);
        }
        if(b!=null){
          if(fullyRevealed){
            mosaicBitmap=b;
          } else {
            // With an animation, b stays intact as baseBitmap and a mutable copy is edited
            // instead, so landing tiles can restore their pixels from b.
            if(hasAnimation){
              baseBitmap =b;
              mosaicBitmap=b.copy(Bitmap.Config.ARGB_8888, true);
            } else {
              // Without an animation no pixel ever needs restoring, so b itself is edited, after
              // being converted to ARGB_8888 if its config differs.
              mosaicBitmap=b;
              if(mosaicBitmap.getConfig()!=Bitmap.Config.ARGB_8888){
                b=mosaicBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if(b==null) throw new Exception("copy failed");
                mosaicBitmap.recycle();
                mosaicBitmap=b;
              }
            }
            // Alpha is needed because covered cells become transparent or faint.
            mosaicBitmap.setHasAlpha(true);
          }
        }
      } catch (Exception e) {
        // A failed load or copy is handled exactly like a missing picture.
        e.printStackTrace(); mosaicBitmap=null;
      }
    }
    final Bitmap b2=mosaicBitmap;
    if(b2==null) {
      // Fallback size for the layout and the tile grid when there is no picture.
      bitmapWidth=1040;
      bitmapHeight=640;
    } else {
      bitmapWidth=b2.getWidth();
      bitmapHeight=b2.getHeight();
    }
    // odd rows are shifted by half a cell, so a row spans rowCount+0.5 cells
    cellWidth=(bitmapWidth-margin*2)*2/(rowCount*2+1);
    // colCount counts the rows of cells from top to bottom; for example, 640/8 = 80 pixels.
    cellHeight=bitmapHeight/colCount;
    targetZoom=0.98f; applyZoom(false);
    // Without a picture every cell is drawn as a covered tile under the board digit, and no reveal
    // order is built.
    if(mosaicBitmap==null){
      hasAnimation=false;
      fullyRevealed=false;
      revealEnd=0;
      revealStart=0;
      invalidate();
      return;
    }
    if(!fullyRevealed) {
      // maxStep bounds how far the picks spread ahead of mx; for example, rowCount 30 and colCount
      // 8 give min(5, 4) = 4.
      final int maxStep=CommonUtils.clampInt(Math.min(rowCount/6, colCount/2), 1, 6);
      int rnd=seed;
      cellState=new byte[rowCount*colCount];
      cellCoords=new byte[cellCount*2];
      scanRow=0;
      int emptyCount=countEmptyCells();
      int step=0;
      int streak=0;
      // Each pass picks one unassigned cell for reveal position step. The front top advances by
      // one r index per colCount steps, and mx trails it by maxStep.
      while(true) {
        int top=step/colCount;
        int mx=Math.max(top-maxStep, 0);
        int r;
        // mostly take the first row that still has empty cells, otherwise a random row near the front
        if(top<maxStep||(r=scanRow)>=rowCount||r>mx||(((rnd=rnd*69069+1)&0x7fff)*10>>>15)>=4) {
          // Random branch, used unless top has reached maxStep, scanRow is at or below mx and a
          // draw in 0..9 falls below 4. It picks r as mx plus a bell-shaped offset of at most
          // 4*margDist.
          int margDist=Math.min(Math.min(maxStep, top+3), rowCount-mx);
          do {
            int r2=0;
            for(int bb=0; bb<8; bb++) {
              rnd=rnd*69069+1; r2+=(rnd>>>7)&0xff; // sum of 8 random bytes
            }
            // r2 is centred near zero, so small offsets are the most likely; for example, r2 =
            // -256 with margDist 3 gives 256*3*400/100/1024 = 3, so r = mx+3. Values at or beyond
            // rowCount are drawn again.
            r2-=1024;
            r=Math.abs(r2)*margDist*400/100/1024+mx;
          } while(r>=rowCount);
        }
        rnd=rnd*69069+1;
        // Maps the low 15 bits of rnd onto 0..colCount-1; for example, 16384 with colCount 8 gives
        // 4.
        int col=(((rnd&0x7fff)*colCount)>>>15);
        int idx=r*colCount+col;
        // A taken cell is retried, and the loop gives up after 5000 such picks in a row.
        if(cellState[idx]>0){
          if(++streak<=5000) continue;
          break;
        }
        // Cells before revealStart are marked revealed (2) and the rest covered (1), including the
        // cells that are about to animate.
        cellState[idx]=step<revealStart?(byte)2:(byte)1;
        cellCoords[step*2]=(byte)r;
        cellCoords[step*2+1]=(byte)col;
        if(++step>=cellCount) break;
        // emptyCount tracks the unassigned cells left at scanRow; when it reaches zero,
        // countEmptyCells moves scanRow on to the next index that still has some.
        if(r==scanRow&&--emptyCount==0){
          emptyCount=countEmptyCells();
        }
        streak=0;
      }
      // shade up to four cells above each covered cell, fading with distance
      for(int nc=0; nc<colCount; nc++){
        for(int nr=rowCount-1; nr>=1; nr--){
          if(cellState[nr*colCount+nc]==1){
            for(int rad=1; rad<=4; rad++){
              int br=nr-rad;
              if(br<0) break;
              int bg=br*colCount+nc;
              if(cellState[bg]==1) break; // stop at another covered cell
              // This also overwrites states 0 and 2, so a revealed cell beside a covered one still
              // gets a faint tile; rad 1 stores 3, drawn at alpha 96, and rad 4 stores 6, drawn at
              // alpha 12.
              cellState[bg]=(byte)(rad+2);
            }
          }
        }
      }
      // Erases from mosaicBitmap every cell not yet revealed, including the cells about to
      // animate; those come back from baseBitmap when they land.
      revealRange(revealStart, cellCount, false, true);
      if(hasAnimation){
        lastFrameTime=System.currentTimeMillis();
        pendingTiles =new ArrayList();
        // Queues the animated cells; this must follow the erase above and needs pendingTiles to
        // exist.
        revealRange(revealStart, revealEnd, true, false);
        postInvalidateOnAnimation();
      }
    }
    invalidate();
  }

  /**
   * Walks positions from..to of the reveal order. With animated set it queues one PendingTile per
   * cell, each starting 500 ms after the one before it; for example, position revealStart+2 starts
   * at -1000 and waits one second. Otherwise it rewrites the cell through copyCellPixels, where
   * dimBias blanks the cell and positions with i%3==1 keep a faint copy instead.
   */
  public final void revealRange(int from, int to, boolean animated, boolean dimBias) {
    for(int i=from; i<to; i++) {
      int r=cellCoords[i*2]; int c=cellCoords[i*2+1];
      if(animated) {
        PendingTile pt=new PendingTile();
        pt.cellX=r; pt.cellY=c; pt.time=(i-revealStart)*-500;
        pendingTiles.add(pt);
      } else {
        copyCellPixels(r, c, dimBias, dimBias&&i%3==1);
      }
    }
  }

  /**
   * Starts a Scroller fling from the current pan when the release speed on either axis exceeds 200
   * pixels per second. Velocities are negated because the pan moves against the finger, then cut
   * to 75%, and onDraw reads the scroller's position on each frame.
   */
  public final void fling(MotionEvent event) {
    velocityTracker.addMovement(event);
    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
    float x=panX; float y=panY;
    float vx=-velocityTracker.getXVelocity();
    float vy=-velocityTracker.getYVelocity();
    float mnx=minPanX; float mxx=maxPanX; float mny=minPanY; float mxy=maxPanY;
    if(Math.max(Math.abs(vx), Math.abs(vy))>200f) {
      vx*=0.75f; vy*=0.75f;
      scroller.fling((int) x, (int) y, (int) vx, (int) vy, (int) mnx, (int) mxx, (int) mny, (int) mxy);
      invalidate();
    }
  }

  /**
   * Multiplies the zoom by ratio, clamped to 0.98..getMaxZoom with NaN reset to 0.98, and moves
   * the pan so the picture point under (cx, cy) keeps its screen position, then shifts the pan by
   * px-cx. Example: zoom 1 to 2, view width 1000, cx 700 and panX 500 give vox 200 and rot 700,
   * then rot becomes 1400-200 = 1200, which is the new panX, and the point stays at x 700.
   */
  public final void zoomAt(float px, float py, float cx, float cy, float ratio) {
    float oldZoom=zoom;
    float newTarget=targetZoom*ratio;
    targetZoom=Float.isNaN(newTarget)?0.98f:CommonUtils.clampFloat(newTarget, 0.98f, getMaxZoom());
    zoom=Float.isNaN(targetZoom)?0.98f:CommonUtils.clampFloat(targetZoom, 0.98f, getMaxZoom());
    float vcx=viewW/2; float vcy=viewH/2;
    float vox=cx-vcx; float voy=cy-vcy;
    float rot=panX+vox;
    rot=rot*zoom/oldZoom-vox;
    panX=rot+(px-vcx)-vox;
    rot=panY+voy;
    rot=rot*zoom/oldZoom-voy;
    panY=rot+(py-vcy)-voy;
    updateBounds(); invalidate();
  }

  /**
   * Re-clamps targetZoom, and zoom takes that value at once. With scroll set, the pan is scaled by
   * the zoom change so the same picture point stays at the view centre, for example after a resize
   * lowers the maximum zoom.
   */
  public final void applyZoom(boolean scroll) {
    float old=zoom;
    targetZoom=Float.isNaN(targetZoom)?0.98f:CommonUtils.clampFloat(targetZoom, 0.98f, getMaxZoom());
    zoom=Float.isNaN(targetZoom)?0.98f:CommonUtils.clampFloat(targetZoom, 0.98f, getMaxZoom());
    if(scroll){
      panX=panX*zoom/old; panY=panY*zoom/old;
    }
    updateBounds(); invalidate();
  }

  /**
   * Rewrites cell r of row c in mosaicBitmap, where odd rows start half a cell further right and r
   * = -1 on an odd row is the half cell at its left edge. Without dimBitmap it restores the cell
   * from baseBitmap, or does nothing if there is none. With dimBitmap the cell becomes fully
   * transparent, or, with withShadow, keeps its colour at alpha 0x20. A cell that would cross the
   * bitmap's right edge is skipped.
   */
  public final void copyCellPixels(int r, int c, boolean dimBitmap, boolean withShadow) {
    if(mosaicBitmap==null) return;
    if(baseBitmap==null&&!dimBitmap) return;
    // Holds one cell of pixels and is reused across calls; reads and writes use stride cellWidth,
    // so a narrower w still fits.
    if(pixelBuf==null) pixelBuf=new int[cellWidth*cellHeight];
    final int dY=cellHeight*c;
    final int dX;
    int w;
    if ((c&1)==0) { // even row
      // Example: cellWidth 95 and margin 20 put even-row cell 3 at x 305 and odd-row cell 3 at x
      // 352.
      dX=cellWidth*r+margin;
      w=(r==rowCount)?bitmapWidth-dX:cellWidth;
    } else {
      if (r==-1) {
        dX=margin;
        w=cellWidth/2;
      } else {
        dX=cellWidth*r+cellWidth/2+margin;
        w=cellWidth;
      }
    }
    if(dX+w>bitmapWidth) return;
    if(dimBitmap) {
      if(withShadow) {
        mosaicBitmap.getPixels(pixelBuf, 0, cellWidth, dX, dY, w, cellHeight);
        for(int i=0; i<pixelBuf.length; i++) pixelBuf[i]=(pixelBuf[i]&0xffffff)|0x20000000; // dark shadow
      } else {
        for(int i=0; i<pixelBuf.length; i++) pixelBuf[i]=0; // transparent
      }
    } else baseBitmap.getPixels(pixelBuf, 0, cellWidth, dX, dY, w, cellHeight);
    mosaicBitmap.setPixels(pixelBuf, 0, cellWidth, dX, dY, w, cellHeight);
  }

  /**
   * Starting at scanRow, returns the number of unassigned cells (state 0) at the first r index
   * that has any, moving scanRow past full ones; once every cell is assigned it returns 0 with
   * scanRow at rowCount.
   */
  public final int countEmptyCells() {
    int count=0;
    while (scanRow <rowCount) {
      int base=scanRow*colCount;
      for(int c=0; c<colCount; c++) {
        if(cellState[base+c]==0) count++;
      }
      if (count>0) break;
      scanRow++;
    }
    return count;
  }

  /**
   * Reads the display density for dp-based sizes and builds the concrete background; filtering and
   * anti-aliasing smooth the scaled picture and tiles.
   */
  public GuildMosaicView(Context context, AttributeSet attrs) {
    super(context, attrs);
    DisplayMetrics dm=context.getResources().getDisplayMetrics();
    density=dm.density;
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    paint.setSubpixelText(true);
    concreteBg=new BlurDrawable(context, R.drawable.concrete, true, 0f, 0f, 0);
  }

  /**
   * Enabling it fetches the platform's maximum fling speed and creates the scroller that
   * onTouchEvent and fling use; either way the zoom returns to 0.98.
   */
  public void setZoomPan(boolean enabled) {
    zoomPanMode=enabled;
    if(enabled) {
      maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
      if(scroller==null) scroller = new Scroller(getContext());
    }
    targetZoom=0.98f; applyZoom(false);
    invalidate();
  }
  public void setBkFill(boolean val) { bkFill=val; invalidate(); }

  // Max zoom depends on orientation and display mode
  public float getMaxZoom() {
    int w=getWidth(); int h=getHeight();
    final boolean sp=(!(w>0&&h>0)||h>w); // portrait or size unknown
    return UApp.displayConfig.isLargeScreen()?(sp?2.2f:1.5f):(sp?3.1f:2.1f);
  }

  /**
   * Fits the picture into the view while keeping its aspect ratio, the same fit onDraw uses, and
   * derives the pan limits from the scaled size. A pan of minPanX puts the picture's left edge at
   * the view's left edge, and maxPanX puts its right edge at the view's right edge. Before layout
   * nothing is changed.
   */
  public final void updateBounds() {
    viewW=getWidth(); viewH=getHeight();
    if(viewW<=0||viewH<=0||bitmapWidth<=0||bitmapHeight<=0) return;
    int bmpH=(int)((float)viewW*(float)bitmapHeight/(float)bitmapWidth);
    int bmpW;
    if (bmpH < viewH) { bmpW=viewW; }
    else { bmpH=viewH; bmpW=(int)((float)viewH*(float)bitmapWidth/(float)bitmapHeight); }
    float z=zoom; int vHalfW=viewW/2; int vHalfH=viewH/2;
    minPanX=vHalfW; minPanY=vHalfH;
    maxPanX=(int)((float)bmpW*z)-vHalfW;
    maxPanY=(int)((float)bmpH*z)-vHalfH;
    clampPan();
  }

  /**
   * When the scaled picture is narrower than the view on an axis, the pan is centred between the
   * limits. Example: view width 1000, fitted width 1000 and zoom 0.98 give limits 500 and 480, pan
   * 490 and offsetX -10, which leaves 10 pixels on each side.
   */
  public final void clampPan() {
    panX=(maxPanX-minPanX<=0)?(maxPanX+minPanX)*0.5f:CommonUtils.clampFloat(panX, (float) minPanX, (float) maxPanX);
    panY=(maxPanY-minPanY<=0)?(maxPanY+minPanY)*0.5f:CommonUtils.clampFloat(panY, (float) minPanY, (float) maxPanY);
    offsetX=(int)(panX-(float)(viewW/2));
    offsetY=(int)(panY-(float)(viewH/2));
  }

  /**
   * Each frame applies any running fling, sets up the pan and zoom transform, advances the reveal
   * animation, then draws the background, the picture, tiles over unrevealed cells, the board
   * digit and finally the tiles in flight.
   */
  @Override
  public final void onDraw(Canvas canvas) {
    // Runs on every frame because size and zoom may change between frames.
    updateBounds();
    boolean scrollerBusy=false;
    if(scroller!=null&&!scroller.isFinished()) {
      scroller.computeScrollOffset();
      panX=scroller.getCurrX(); panY=scroller.getCurrY();
      clampPan();
      scrollerBusy=true;
    }
    if(scrollerBusy) {
      // keep redrawing while the fling runs
      postInvalidateOnAnimation();
    }
    final int w=getWidth(); final int h=getHeight();
    if(w<=0||h<=0) return;
    if(zoomPanMode){
      canvas.save();
      // In zoom mode the picture is laid out at the origin, and the canvas is shifted by the pan
      // offset and then scaled.
      canvas.translate(-offsetX, -offsetY);
      canvas.scale(zoom, zoom);
    }
    final Paint p=paint;
    final Rect r=dstRect;
    p.setColor(0xffffffff);
    final BlurDrawable cnBg=concreteBg;
    if(bkFill&&cnBg!=null){
      cnBg.setBounds(0, 0, w, h);
      cnBg.draw(canvas);
    }
    if(w<=0||h<=0) return;
    final float dens=density;
    final RectF tileF=tileRectF;
    float bmpOffset, cellW, cellH, startXAtRight;
    if(!(bitmapWidth<=0||bitmapHeight<=0)) {
      final int bmpW=bitmapWidth;
      final int bmpH=bitmapHeight;
      int drawH=(int) ((float) w * (float) bmpH / (float) bmpW);
      int drawW;
      if(drawH<h) drawW=w;
      else {
        drawH=h; drawW=(int)((float)h*(float)bmpW/(float)bmpH);
      }
      if(zoomPanMode){
        r.set(0, 0, drawW, drawH);
      } else {
        r.left=(w-drawW)/2; r.top=(h-drawH)/2;
        r.right=(w+drawW)/2; r.bottom=(h+drawH)/2;
      }
      // Bitmap margin and cell size converted to view pixels of rectangle r; tiles fly in from the
      // point (startXAtRight, 0), where startXAtRight is the width of r.
      bmpOffset=(float) margin*(float) r.width()/(float) bitmapWidth;
      cellW=((float) r.width()-bmpOffset*2f)/((float) rowCount+0.5f);
      cellH=(float) r.height()/(float) colCount;
      startXAtRight=r.width();
      animate:
      if(mosaicBitmap !=null&&pendingTiles !=null&&!pendingTiles.isEmpty()){
        if (mosaicBitmap != null && pendingTiles != null) {
          if (aniVisParent != null) {
            // wait until the view is actually visible on screen
            final Rect ar=aniVisRect;
            aniVisParent.getGlobalVisibleRect(ar);
            final Rect vr=viewRect;
            getGlobalVisibleRect(vr);
            // While the view is hidden the animation polls every 250 ms without advancing; once
            // visible, the ancestor is cleared so the check runs only once.
            if(!isShown()||!Rect.intersects(ar, vr)) {
              postInvalidateDelayed(250);
              break animate;
            }
            aniVisParent=null;
          }
          if(pendingTiles!=null){
            final long now=System.currentTimeMillis();
            int dt=(int)(now-lastFrameTime);
            // Capped so that a long pause, such as the wait above, advances each tile by at most
            // 100 ms.
            if(dt > 100) dt= 100;
            lastFrameTime=now;
            Iterator it=pendingTiles.iterator();
            while(it.hasNext()) {
              PendingTile pt=(PendingTile) it.next();
              pt.time+=dt;
              if(pt.time<0) continue;
              // Fixed on the tile's first active frame: 2000 ms for a distance equal to the
              // picture width, and at least 400 ms. For example, distance 500 in a picture 1000
              // wide gives 1000 ms.
              if(pt.duration==0){
                float ddx=Math.abs(startXAtRight-((float) pt.cellX*cellW+(r.left+bmpOffset))),
                  ddy=Math.abs(0f-((float) pt.cellY*cellH+r.top));
                pt.duration=Math.max((int)((float)Math.sqrt(ddx*ddx+ddy*ddy)*2000f/startXAtRight), 400);
              }
              // A landed tile's pixels are restored from baseBitmap and the cell is marked
              // revealed, so from now on it is drawn as part of the picture.
              if(pt.time>=pt.duration) {
                copyCellPixels(pt.cellX, pt.cellY, false, false);
                if(cellState!=null) cellState[pt.cellX*colCount+pt.cellY]=2;
                it.remove();
              }
            }
            if(!pendingTiles.isEmpty()) postInvalidateOnAnimation();
            else {
              aniVisParent=null;
              if(revealEnd>=cellCount) fullyRevealed=true;
              if(baseBitmap !=null){ baseBitmap.recycle(); baseBitmap =null; }
              if(pendingTiles!=null){ pendingTiles.clear(); pendingTiles=null; }
              pixelBuf=null;
            }
          }
        }
      }
      // background behind the unrevealed mosaic
      if(!bkFill&&cnBg!=null&&!fullyRevealed){
        cnBg.setBounds(r);
        cnBg.draw(canvas);
      }
      if(mosaicBitmap!=null&&!mosaicBitmap.isRecycled()) canvas.drawBitmap(mosaicBitmap, null, r, p);
      // tiles over cells that are not revealed yet
      if(!fullyRevealed){
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1*dens);
        // Brick tiles are used for cells more than 1.5 times wider than high, block tiles
        // otherwise; the bitmap is reloaded only when that choice changes.
        final int ic=(cellWidth>cellHeight*1.5f)?R.drawable.mosaic_brick:R.drawable.mosaic_block;
        if(tileBitmap==null||tileResId!=ic){
          tileResId=ic;
          tileBitmap=((BitmapDrawable)getContext().getResources().getDrawable(ic)).getBitmap();
        }
        int lastShade=0;
        for(int c=0; c<colCount; c++){
          for(int row=0; row<rowCount; row++){
            // Without cellState every cell is drawn as covered.
            int sh=cellState==null?1:cellState[row*colCount+c];
            if(sh==2) continue;
            // covered cells are darkest, shaded cells fade with distance
            final int shade=(sh==1)?128:96-(sh-3)*28;
            // The paint alpha sets the tile's opacity: 128 for covered cells and 96, 68, 40 and 12
            // for states 3 to 6; setColor runs only when the value changes.
            if(lastShade!=shade){
              lastShade=shade;
              p.setColor((shade<<24)|0x202020);
            }
            float cx=r.left+bmpOffset+(float) row*cellW;
            float cy=r.top+(float) c*cellH;
            if((c&1)!=0) cx+=cellW*0.5f;
            tileF.left=cx;
            tileF.top=cy;
            tileF.right=cx+cellW;
            tileF.bottom=cy+cellH;
            canvas.drawBitmap(tileBitmap, null, tileF, p);
          }
        }
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xffffffff);
      }
      if(revealEnd==0&&mosaicInd>=0){ // draw digit
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        String t=String.valueOf(mosaicInd+1);
        p.setTextSize(60f*dens);
        p.setColor(0x60303030);
        // The baseline is the centre plus the ascent height minus half the text height, which
        // centres the glyph box vertically.
        float toff=-p.ascent();
        float ht=p.descent()+toff;
        canvas.drawText(t, ((float)r.left+(float)r.right)*0.5f, ((float)r.top+(float)r.bottom)*0.5f+toff-ht*0.5f, p);
      }
    } else { cellW=0; cellH=0; startXAtRight=0; bmpOffset=0; }
    // Drawn after the picture so the tiles pass over it; tiles that have not started or have no
    // duration yet are skipped, and landed tiles are already removed, so pf stays below 1.
    if(bitmapWidth>0&&bitmapHeight>0&&baseBitmap!=null&&pendingTiles!=null&&!pendingTiles.isEmpty()){
      final Rect sr=tileRect;
      for(Object pt : pendingTiles) {
        final PendingTile tile=(PendingTile) pt;
        if(tile.time<0) continue;
        if(tile.duration==0) continue;
        float pf=(float)tile.time/(float)tile.duration;
        // Ease-out; for example, pf 0.5 becomes 1-0.5^1.3, about 0.59.
        pf=1f-(float)Math.pow(1f-pf, 1.3f);
        float gtx=r.left+bmpOffset+(float) tile.cellX*cellW;
        float gty=r.top+(float) tile.cellY*cellH;
        // Source rectangle in bitmap pixels, shifted half a cell on odd rows as in copyCellPixels.
        sr.left=tile.cellX*cellWidth+margin;
        if((tile.cellY&1)!=0){ gtx+=cellW*0.5f; sr.left+=cellWidth/2; }
        float dx=gtx-startXAtRight;
        float dy=gty-0;
        float dist=(float)Math.sqrt(dx*dx+dy*dy);
        float xx=CommonUtils.lerp(startXAtRight, gtx, pf);
        float yy=CommonUtils.lerp(0, gty, pf);
        // The path sags: y gains up to 0.2 of the distance at mid-flight.
        yy+=(float)Math.sin(pf*Math.PI)*dist*0.2f;
        tileF.left=xx;
        tileF.top=yy;
        tileF.right=xx+cellW;
        tileF.bottom=yy+cellH;
        float pShift=2f*pf-1f;
        float flight=Math.min(7f*pf+0.2f, 1f)*((1f-pShift*pShift)*1f+1f); // ramp 0.2->1 times parabola 1->2->1
        canvas.save();
        float pcx=tileF.centerX();
        float pcy=tileF.centerY();
        canvas.scale(flight, flight, pcx, pcy);
        float spin=dist*500f/startXAtRight;
        // Rotation goes from -spin degrees to 0 as pf goes from 0 to 1, and spin is 500 degrees
        // for a distance equal to the picture width.
        canvas.rotate(pf*spin-spin, pcx, pcy);
        // border around the flying tile, fading out at the end
        float plowStroke=Math.max(1.5f*dens, 1f);
        // The border is 1.5 dp wide, at least 1 pixel, and shrinks linearly to zero between pf 0.8
        // and 1.
        if(pf > 0.8f) plowStroke*=1f-(pf-0.8f)/0.2f;
        tileF.inset(-plowStroke,-plowStroke);
        p.setColor(0xf0c0c0c0);
        // A filled light-grey rectangle slightly larger than the tile forms the border around it.
        canvas.drawRect(tileF, p);
        p.setColor(0xffffffff);
        tileF.inset(plowStroke,plowStroke);
        sr.top=tile.cellY*cellHeight;
        sr.right=sr.left+cellWidth;
        sr.bottom=sr.top+cellHeight;
        canvas.drawBitmap(baseBitmap,sr,tileF,p);
        canvas.restore();
      }
    }
    if(zoomPanMode) canvas.restore();
  }

  /**
   * In zoom mode the mouse wheel zooms about the cursor by a factor of 1.1 per notch, so two
   * notches up zoom by 1.21; scroll events are consumed even when too small to act on.
   */
  @Override
  public final boolean onGenericMotionEvent(MotionEvent event) {
    if(!zoomPanMode) return false;
    if(event.getActionMasked()== MotionEvent.ACTION_SCROLL) {
      final float v=event.getAxisValue(MotionEvent.AXIS_VSCROLL);
      if(Math.abs(v)>0.01f){
        float px=event.getX(); float py=event.getY();
        zoomAt(px, py, px, py, (float) Math.pow(1.1, v)); // up = zoom in
      }
      return true;
    }
    return false;
  }

  /**
   * Rescales the pan for the new size, since the maximum zoom also depends on orientation.
   */
  @Override
  public final void onSizeChanged(int newW, int newH, int oldW, int oldH) {
    super.onSizeChanged(newW, newH, oldW, oldH); applyZoom(true);
  }

  /**
   * Handles a one-finger drag with tap detection, a two-finger pinch through a
   * ScaleGestureDetector with panning by the first pointer, and flings on release. Outside zoom
   * mode, or before updateBounds has seen a size, events go to the default View handling.
   */
  @Override
  public final boolean onTouchEvent(MotionEvent e) {
    if(!zoomPanMode||viewW<=0||viewH<=0) return super.onTouchEvent(e);
    final int am=e.getAction();
    touchX=e.getX(); touchY=e.getY();
    final int mask=e.getActionMasked();
    // A further finger starts pinch mode; the anchor is set only when pinching begins, so a later
    // extra finger does not make the pan jump.
    if(mask==MotionEvent.ACTION_POINTER_DOWN){
      if(!pinching){
        lastX=touchX; lastY=touchY;
      }
      pinching=true;
      activePointerId=-1;
    }
    final int n=e.getPointerCount();
    boolean zoomOn=false;
    // The detector receives every event except single-pointer moves, is created once per gesture,
    // and any exception it throws is ignored.
    if(!(n<2&&am==MotionEvent.ACTION_MOVE)) {
      if (scaleDetector==null) scaleDetector=new ScaleGestureDetector(getContext(), new ScaleGestureHandler(3, this));
      try { scaleDetector.onTouchEvent(e); } catch (Exception ignored){}
      if(pinching&&n==2){
        if(mask==MotionEvent.ACTION_POINTER_UP){
          pinchEnded=false;
          activePointerId=-1;
        }
        if(n==2&&mask==MotionEvent.ACTION_POINTER_DOWN){
          lastX=touchX; lastY=touchY;
        }
      }
      if(pinching&&!pinchEnded&&n>=2&&mask==MotionEvent.ACTION_MOVE) zoomOn=true;
    }
    // After a pinch, the first one-finger event only re-anchors on the remaining pointer so the
    // pan does not jump; later events pan.
    if(!zoomOn&&pinching&&n==1&&(am==MotionEvent.ACTION_MOVE||am==MotionEvent.ACTION_UP)){
      int pty=e.getPointerId(0);
      if(activePointerId!=pty) {
        activePointerId=pty;
        lastX=touchX;
        lastY=touchY;
      } else zoomOn=true;
    }
    if(am==MotionEvent.ACTION_DOWN){
      downY=touchY; downX=touchX;
      lastX=downX; lastY=touchY;
      // Touching during a fling stops it and marks the gesture as a drag, so a release without
      // moving flings instead of clicking.
      boolean wasFling=!scroller.isFinished(); scroller.forceFinished(true);
      velocityTracker=VelocityTracker.obtain();
      pinchEnded=false; pinching=false; dragging=false;
      activePointerId=-1;
      tapPending=true;
      // When zoomed in past 1.05, ancestors are asked not to intercept, so an enclosing scroller
      // does not take over the pan.
      if(targetZoom>1.05f) getParent().requestDisallowInterceptTouchEvent(true);
      if(wasFling) dragging=true;
      invalidate();
    } else if(am==MotionEvent.ACTION_MOVE){
      if(pinching){
        if(zoomOn){
          // pan while pinching
          velocityTracker.addMovement(e);
          final float tx=touchX; final float ty=touchY;
          float dx=tx-lastX; float dy=ty-lastY;
          lastX=tx; lastY=ty;
          panX-=dx; panY-=dy;
          clampPan(); invalidate();
        }
      } else {
        velocityTracker.addMovement(e);
        if(tapPending){
          int slop=(int)(density*8); // drag slop in screen pixels
          // Nothing pans until the finger leaves an 8 dp box around the down point; at that moment
          // the anchor moves to the current point, so panning starts without a jump.
          if(touchX<downX-slop||touchX>downX+slop||touchY<downY-slop||touchY>downY+slop){
            tapPending=false;
            lastX=downX=touchX;
            lastY=downY=touchY;
            dragging=true;
          }
          return true;
        }
        float dx=touchX-lastX; float dy=touchY-lastY;
        lastX=touchX; lastY=touchY;
        if(dragging){
          panX-=dx; panY-=dy;
          clampPan(); invalidate();
        }
      }
    } else if(am==MotionEvent.ACTION_UP||am==MotionEvent.ACTION_CANCEL){
      // On release, a pinch that ended with one tracked finger flings, a drag flings, and a touch
      // that never left the slop box clicks.
      if(am==MotionEvent.ACTION_UP){
        if(pinching){
          if(zoomOn){ // pinch ended with one finger left: fling
            fling(e);
          }
        } else if(dragging){ // drag ended: fling
          fling(e);
        } else if (tapPending) callOnClick();
      }
      // Reset
      pinchEnded=false;
      pinching=false;
      dragging=false;
      // The tracker and the detector belong to one gesture and are obtained again for the next
      // one.
      if(velocityTracker!=null){
        velocityTracker.recycle(); velocityTracker=null;
      }
      scaleDetector=null;
      invalidate();
    }
    return true;
  }

  public int getMosaiInd() { return mosaicInd; }

  public void setAniVisParent(View v) { aniVisParent=v; }

}
