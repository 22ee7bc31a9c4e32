/*
 * Draws one bitmap scaled to fit inside the padding, keeping its aspect ratio and centered.
 * Filtering, anti-aliasing and dithering are off by default, so pixels stay hard-edged. Below API
 * 17 the view uses a software layer. setFilter and setXfermode change the one Paint shared by
 * every draw.
 */
package com.mimeno.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class PixelImageView extends View
{
    private Bitmap bitmap;
    private Rect bounds = new Rect();
    private Paint paint = new Paint();
    
    public PixelImageView(Context context)
    {
        super(context);
        initPaint();
    }
    
    public PixelImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }
    
    public PixelImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaint();
    }
    
    private void initPaint()
    {
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
        paint.setDither(false);
        // Before API 17 the view is switched to a software layer.
        if (Build.VERSION.SDK_INT < 17) setHWAccel(false);
    }
    
    @SuppressLint("NewApi")
    public void setHWAccel(boolean enable)
    {
        // Enabling clears the layer type; disabling forces a software layer. Below API 11 it does
        // nothing.
        if (Build.VERSION.SDK_INT >= 11) setLayerType(enable ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
    }
    
    public void setImageBitmap(Bitmap bmp)
    {
        bitmap = bmp;
        invalidate();
    }
    
    public Bitmap getBitmap()
    {
        return bitmap;
    }
    
    /**
     * Clearing the reference after recycle keeps onDraw from drawing a dead bitmap; callers must
     * not use the old bitmap afterwards.
     */
    public void recycleBitmap()
    {
        if (bitmap != null)
        {
            bitmap.recycle();
            setImageBitmap(null);
        }
    }
    
    public void setFilter(boolean enable)
    {
        paint.setFilterBitmap(enable);
    }
    
    public void setXfermode(Xfermode mode)
    {
        paint.setXfermode(mode);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Also covers a bitmap recycled by someone else while still set here.
        if (bitmap == null || bitmap.isRecycled()) return;     
            
        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
            
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();
            
        int aw = getWidth() - pleft - pright;
        int ah = getHeight() - ptop - pbottom;
            
        if (aw <= 0 || ah <= 0) return; // layouting

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
            
        // Fit to the width first; if the height then reaches the available height, fit to the
        // height instead. Example: a 300x200 area with a 40x20 bitmap gives 300x150, while a 20x40
        // bitmap gives h=600, so h=200 and w=100.
        int w = aw;
        int h = (int) ((float) w * (float) bh / (float) bw);
        if (h >= ah)
        {
            // scale height
            h = ah;
            w = (int) ((float) h * (float) bw / (float) bh);            
        }
            
        // Centers the scaled size inside the padded area: 300x150 in 300x200 with no padding gives
        // left 0, top 25, right 300, bottom 175.
        bounds.left = (aw - w) / 2 + pleft;
        bounds.top = (ah - h) / 2 + ptop;
        bounds.right = (aw + w) / 2 + pleft;
        bounds.bottom = (ah + h) / 2 + ptop;
            
        // A null source rectangle draws the whole bitmap into bounds.
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }
}
