package app.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.mimeno.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * All shared GL state lives in static fields, so the static drawing methods share scratch arrays
 * and one call must finish before another refills them; the nested classes keep their own buffers
 * and texture names per instance.
 */
public abstract class GlHelper
{
    /**
     * Packs a 0x00RRGGBB color and an alpha in 0..255 into 0xRRGGBBAA, the layout that the
     * big-endian color buffers store as R, G, B, A bytes. Example: rgb 0x00FF8000 with alpha 0x80
     * gives 0xFF800080. An alpha above 255 would spill into the blue byte.
     */
    public static int combineAlpha(int r, int alpha) { return (r << 8) | alpha; }
    /**
     * Direct buffer of capacity shorts at two bytes each, in native byte order, in the form
     * glDrawElements reads index data; it holds IndexedBatch's fixed index list.
     */
    public static ShortBuffer allocateShortBuffer(int capacity) { return ByteBuffer.allocateDirect(2 * capacity).order(nativeOrder).asShortBuffer(); }

    /**
     * Sets filtering, wrap mode and texture environment for whatever texture is currently bound,
     * so callers bind their new texture first; filter and wrap settings are stored with that
     * texture.
     */
    private static void setTextureParams(GL10 gl, boolean linear, boolean repeat)
    {
        setTextureFilter(gl, linear);

        // GL_REPEAT tiles coordinates outside 0..1, which ScaledTexture relies on;
        // GL_CLAMP_TO_EDGE keeps texels from the opposite border from being sampled at the edges.
        float wrapMode = repeat ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapMode);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapMode);
        // The texture environment belongs to the texture unit, not to one texture. MODULATE
        // multiplies each texel by the vertex color, so passing opaque white (-1) to
        // setRenderState draws a texture unchanged and any other color tints it.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    }
    /**
     * Applies one filter to both minification and magnification of the bound texture. DigitFont
     * calls this on its own to switch an existing atlas between NEAREST and LINEAR without
     * touching the wrap mode.
     */
    private static void setTextureFilter(GL10 gl, boolean linear)
    {
        float filter = linear ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static int adjustTextureSize(int size, boolean repeat, boolean allowAggressiveReduction)
    {
        // Repeating textures need full NPOT support, while clamped ones accept the limited
        // variants as well. Both flags stay false until initCapabilities runs, so before that only
        // power-of-two sizes pass through unchanged.
        boolean npotSupported = repeat ? GlHelper.supportsNpot : GlHelper.supportsNpotLimited;
        if (npotSupported || Util.isPowerOfTwo(size))
        {
            // Sizes kept as they are are still rounded up to an even number, which matches
            // isValidTextureSize's even-size rule when NPOT is supported: 301 becomes 302, and 300
            // stays 300.
            if ((size & 1) != 0)
                ++size;
        }
        else
        {
            // Without NPOT support the size grows to the next power of two, e.g. 300 -> 512.
            int newSz = Util.nextPowerOfTwo(size);
            // Aggressive reduction goes down one power instead when the size is below 5/8 of that
            // power. For example, 300 < 512 * 5 / 8 = 320 gives 256, while 400 stays at 512; the
            // bitmap is then scaled down to fit.
            size = allowAggressiveReduction && size < newSz * 5 / 8 ? newSz / 2 : newSz;
        }
        return size;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void resetRenderState(GL10 gl)
    {
        // Clears the cached flags together with the GL calls below, so the next setRenderState
        // re-enables exactly what it needs; currentColor is left as it is.
        GlHelper.colorArrayEnabled = GlHelper.textureEnabled = false;

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        // Unlike disableClientStates, this leaves the vertex array enabled. Every draw path here
        // needs it, and setRenderState never enables it.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }
    /**
     * Reads one code from glGetError and logs it with its GLU description. It never throws, so
     * texture creation simply carries on after an error.
     */
    private static void checkGlError(GL10 gl)
    {
        int err;
        if ((err = gl.glGetError()) != GL10.GL_NO_ERROR)
            Logger.log("load texture error: " + err + " " +  GLU.gluErrorString(err));
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void drawCircle(GL10 gl, float x, float y, float radius, int color)
    {
        // No color array here: the whole circle is one flat color, which setRenderState sends with
        // glColor4f.
        setRenderState(gl, false, false, color);

        // Allocated on the first circle and reused afterwards: 34 vertices (the center plus 33 rim
        // points) at two floats each.
        if (circleVertexBuffer == null)
            circleVertexBuffer = allocateFloatBuffer((circleVertexData = new float[(32 + 2) * 2]).length);

        // fan mode
        circleVertexData[0] = x;
        // Vertex 0 is the center that every fan triangle shares.
        circleVertexData[1] = y;

        // Rim points i = 0..32 step by 0.19634955 radians. The 32 steps sum to about 6.2832, a
        // full turn, so point 32 lands on point 0 and closes the fan.
        for (int i = 0, iv = 2; i <= 32; ++i)
        {
            double angle = i * 0.19634955f;
            circleVertexData[iv++] = (float)Math.cos(angle) * radius + x;
            circleVertexData[iv++] = (float)Math.sin(angle) * radius + y;
        }

        // put copies from the buffer's current position and advances it. position(0) then rewinds,
        // so glVertexPointer reads from the first float and the next put starts at the beginning
        // instead of overflowing.
        circleVertexBuffer.put(circleVertexData);
        circleVertexBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, circleVertexBuffer);
        // GL_TRIANGLE_FAN joins the center to each consecutive pair of rim points, giving 32
        // triangles from 34 vertices.
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 32 + 2);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void drawRectBorder(GL10 gl, RectF rect, float w, int color)
    {
        // Each horizontal edge is extended by 0.45 * w past both corners so its ends cover the
        // vertical edges' thickness and the corner squares are filled; for w = 2 the extension is
        // 0.9 on each side.
        float wy = w * .45f, wx = wy;

        drawLine(gl, rect.left - wx, rect.top,    rect.right + wx, rect.top,    w, color);
        drawLine(gl, rect.left - wx, rect.bottom, rect.right + wx, rect.bottom, w, color);

        // The vertical edges are extended by the same amount along y, between the same corners.
        drawLine(gl, rect.left,  rect.top - wy,    rect.left,  rect.bottom + wy, w, color);
        drawLine(gl, rect.right, rect.top - wy,    rect.right, rect.bottom + wy, w, color);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void drawLine(GL10 gl, float sx, float sy, float ex, float ey, float w, int color)
    {
        // Draws one anti-aliased line as a strip of three bands: a solid core, and on each side a
        // band that fades from the line color to zero alpha. A width of zero or less draws
        // nothing.
        if (w <= 0)
            return;

        // Per-vertex colors are needed because the outer vertices carry zero alpha. While the
        // color array is on the flat color is ignored, so 0 is passed.
        setRenderState(gl, false, true, 0);

        // Alpha is the top byte of the 0xAARRGGBB color; the unsigned shift keeps it in 0..255
        // even when the int is negative.
        int alpha = color >>> 24;

        int intW = (int)w;
        // Fractional part of the width, used to interpolate inside each one-unit band of the table
        // below: w = 2.5 gives left22 = 0.5.
        float left22 = w - intW;

        // empirical inner (wAdjust) and outer (wAdjust2) edge widths for anti-aliasing
        float wAdjust = 0.05f;
        float wAdjust2;
        // wAdjust ends up as the core half-width and wAdjust2 as the width of each fading edge.
        // Worked values: w = 0.5 gives 0.05 and 0.64 with alpha halved; w = 1.5 gives 0.215 and
        // 0.924; w = 2.5 gives 0.67 and 1.08. From 6 up, the core grows by half of each extra
        // unit. Below width 1, the compound assignment truncates alpha to an int: 255 * 0.5 ->
        // 127.
        if (w < 1) { wAdjust2 = .48f + .32f * left22; alpha *= left22; }
        else
        if (w < 2) { wAdjust += .33f * left22; wAdjust2 = .768f + .312f * left22; }
        else
        if (w < 3) { wAdjust = .38f + .58f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 4) { wAdjust = .96f + .48f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 5) { wAdjust = 1.44f + .46f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 6) { wAdjust = 1.9f + .6f * left22; wAdjust2 = 1.08f; }
        else
        { wAdjust = 2.5f + .5f * (w - 6); wAdjust2 = 1.08f; }

        // offsetX/offsetY are a unit step along the line and are nonzero only for wide sloped
        // lines, where they pull the ends in. wAdjustY/wAdjust2Y are the y parts of the core and
        // edge offsets; wAdjust/wAdjust2 become their x parts.
        float offsetX = 0f;
        float offsetY, wAdjustY, wAdjust2Y;

        // A delta within .01 of zero counts as zero. This picks the vertical or horizontal branch
        // and keeps a near-zero dx out of the slope division.
        float dx = ex - sx;
        float dy = ey - sy;

        // Vertical lines keep every y offset at zero, so the core and edges spread along x only.
        if (Math.abs(dx) < .01f)
        {
            // vertical
            offsetY = 0f;
            wAdjustY = 0f;
            wAdjust2Y = 0f;
            // Hairlines up to width 1 become a solid 1-unit core, 0.5 on each side, with
            // zero-width edges; for w < 1 the alpha was already scaled down.
            if (w <= 1)
            {
                wAdjust = .5f;
                wAdjust2 = 0f;
            }
        }
        else
        if (!(Math.abs(dy) < .01f))
        {
            // Narrow sloped lines skip the exact normal. Each falls into one of four slope bands,
            // and each band splits the widths between x and y in a fixed way.
            if (w < 3)
            {
                // near horizontal or vertical
                // apply adjustments only to one dimension for heavier anti-aliasing
                double slope = dy / dx;
                // Steep band (slope above 2.4142 or at most -2.4142): x keeps the full widths, and
                // y gets 10% of the core and 60% of the edge.
                if (slope > 2.4142f || slope <= -2.4142f)
                {
                    wAdjustY = .1f * wAdjust;
                    wAdjust2Y = .6f * wAdjust2;
                }
                else
                if (slope > .4142f)
                {
                    // Slopes from .4142 to 2.4142: the widths are spread along (-1, 1) scaled by
                    // .7071, a direction perpendicular to (1, 1).
                    wAdjust2Y = wAdjust2 * .7071f;
                    wAdjust2 = -.7071f * wAdjust2;
                    wAdjustY = wAdjust * .7071f;
                    wAdjust *= -.7071f;
                }
                else
                if (slope > -.4142f)
                {
                    // Shallow band (slope above -.4142 up to .4142): y takes the full widths, and
                    // x keeps 10% of the core and 60% of the edge, the mirror image of the steep
                    // band.
                    wAdjustY = wAdjust;
                    wAdjust = .1f * wAdjust;
                    wAdjust2Y = wAdjust2;
                    wAdjust2 = .6f * wAdjust2;
                }
                else
                {
                    // Slopes from -2.4142 up to -.4142: both parts are positive, along (1, 1) *
                    // .7071, which is perpendicular to (1, -1).
                    wAdjust *= .7071f;
                    wAdjust2 *= .7071f;
                    wAdjustY = wAdjust;
                    wAdjust2Y = wAdjust2;
                }
                // In these narrow cases the endpoints stay where they are.
                offsetY = 0f;
            }
            else
            {
                // arbitrary slope: project the widths onto the line's normal
                float ny = sy - ey;
                // Length of the line; ny is -dy, so squaring gives the same value. A line from
                // (0,0) to (3,4) has length 5.
                double length = Math.sqrt(ny * ny + dx * dx);
                // offsetY = -dy/len and offsetX = -dx/len make a unit vector pointing from the end
                // back to the start; in the 3-4-5 example they are -0.8 and -0.6.
                offsetY = (float)(ny / length);
                float nx = (float)(dx / length);
                // The width offsets follow (-dy, dx)/len, which is perpendicular to the line: the
                // y part is wAdjust * dx/len here and the x part wAdjust * -dy/len below. In the
                // example the core offset direction is (-0.8, 0.6).
                wAdjustY = wAdjust * nx;
                wAdjust2Y = nx * wAdjust2;
                offsetX = -nx;
                wAdjust *= offsetY;
                wAdjust2 *= offsetY;
            }
        }
        else
        {
            // horizontal
            if (w <= 1)
            {
                // Horizontal hairline: a solid core 0.5 above and below with no fading edges,
                // mirroring the vertical case.
                offsetY = 0f;
                wAdjustY = .5f;
                wAdjust = 0f;
                wAdjust2Y = 0f;
            }
            else
            {
                // Wider horizontal lines move the core and edge widths entirely to y and zero
                // their x parts.
                wAdjustY = wAdjust;
                wAdjust2Y = wAdjust2;
                offsetY = 0f;
                wAdjust = 0f;
            }
            // The edge's x part is cleared for every horizontal line; wAdjust2Y carries the fading
            // edges where there are any.
            wAdjust2 = 0f;
        }

        // The ends are shifted half a step outward here, and the vertices below then subtract or
        // add a full step, so each end lands half a unit inside its endpoint. Example
        // (0,0)->(3,4): sx becomes -0.3 and vertex 0 adds 0.6 to reach x 0.3, so before widths the
        // start is (0.3, 0.4) and the end (2.7, 3.6).
        float halfOffsetX = offsetX * .5f;
        float halfOffsetY = .5f * offsetY;
        sx += halfOffsetX; sy += halfOffsetY;
        ex -= halfOffsetX; ey -= halfOffsetY;

        // Scratch arrays for eight vertices and eight colors are created on the first line and
        // reused by every later call.
        if (vertexBuffer == null)
        {
            vertexBuffer = allocateFloatBuffer((vertexData = new float[8 * 2]).length);
            colorBuffer = allocateIntBuffer((colorData = new int[8]).length);
        }

        // Vertices cross the line from one outer edge to the other, alternating start and end: 0/1
        // the outer edge on the minus side, 2/3 the core edge on the minus side, 4/5 the core edge
        // on the plus side, 6/7 the outer edge on the plus side. As a triangle strip these give
        // six triangles, two per band.
        vertexData[0] = sx - wAdjust - wAdjust2 - offsetX;
        vertexData[1] = sy - wAdjustY - wAdjust2Y - offsetY;
        vertexData[2] = ex - wAdjust - wAdjust2 + offsetX;
        vertexData[3] = ey - wAdjustY - wAdjust2Y + offsetY;
        vertexData[4] = sx - wAdjust - offsetX;
        vertexData[5] = sy - wAdjustY - offsetY;
        vertexData[6] = ex - wAdjust + offsetX;
        vertexData[7] = ey - wAdjustY + offsetY;
        vertexData[8] = sx + wAdjust - offsetX;
        vertexData[9] = sy + wAdjustY - offsetY;
        vertexData[10] = ex + wAdjust + offsetX;
        vertexData[11] = ey + wAdjustY + offsetY;
        vertexData[12] = sx + wAdjust + wAdjust2 - offsetX;
        vertexData[13] = sy + wAdjustY + wAdjust2Y - offsetY;
        vertexData[14] = ex + wAdjust + wAdjust2 + offsetX;
        vertexData[15] = ey + wAdjustY + wAdjust2Y + offsetY;

        // Drops the caller's alpha byte so that only the computed alpha goes into the packed
        // colors.
        color &= 0xffffff;
        int colorStart = combineAlpha(color, alpha);
        // Same RGB with alpha 0, packed as 0xRRGGBB00, for the outer vertices.
        int colorEnd = shiftColorLeft(color);
        // Outer vertices 0, 1, 6 and 7 get the transparent color and core vertices 2 to 5 the
        // opaque one; GL interpolates between them across each edge band.
        colorData[7] = colorEnd; colorData[6] = colorEnd;
        colorData[1] = colorEnd; colorData[0] = colorEnd;

        colorData[5] = colorStart; colorData[4] = colorStart;
        colorData[3] = colorStart; colorData[2] = colorStart;

        // Both buffers are rewound after their put, so GL reads them from the start.
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);
        colorBuffer.put(colorData);
        colorBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        // Four unsigned bytes per vertex. The IntBuffer is big-endian, so each 0xRRGGBBAA int is
        // stored in memory as R, G, B, A, the order GL reads.
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 8);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void fillRect(GL10 gl, RectF rect, int color)
    {
        // A single flat color set through glColor4f; no color array.
        setRenderState(gl, false, false, color);

        // This scratch buffer of four vertices is shared with fillRectGradient and drawTriangle.
        if (rectVertexBuffer == null)
            rectVertexBuffer = allocateFloatBuffer((rectVertexData = new float[4 * 2]).length);

        // triangle strip mode
        rectVertexData[0] = rect.left;
        rectVertexData[1] = rect.top;
        rectVertexData[2] = rect.right;
        rectVertexData[3] = rect.top;
        rectVertexData[4] = rect.left;
        rectVertexData[5] = rect.bottom;
        rectVertexData[6] = rect.right;
        rectVertexData[7] = rect.bottom;
        rectVertexBuffer.put(rectVertexData);
        rectVertexBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectVertexBuffer);
        // Strip order top-left, top-right, bottom-left, bottom-right gives two triangles that
        // cover the rectangle.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void fillRectGradient(GL10 gl, RectF rect, int clr0, int clr1, int clr2, int clr3)
    {
        // Per-corner colors need the color array, so the flat color argument is unused.
        setRenderState(gl, false, true, 0);

        // Each scratch buffer has its own null check because fillRect or drawTriangle may already
        // have created the vertex buffer without the color one.
        if (rectVertexBuffer == null)
            rectVertexBuffer = allocateFloatBuffer((rectVertexData = new float[4 * 2]).length);
        if (rectColorBuffer == null)
            rectColorBuffer = allocateIntBuffer((rectColorData = new int[4]).length);

        // triangle strip mode
        rectVertexData[0] = rect.left;
        rectVertexData[1] = rect.top;
        rectVertexData[2] = rect.right;
        rectVertexData[3] = rect.top;
        rectVertexData[4] = rect.left;
        rectVertexData[5] = rect.bottom;
        rectVertexData[6] = rect.right;
        rectVertexData[7] = rect.bottom;

        // Colors follow the strip order (clr0 top-left, clr1 top-right, clr2 bottom-left, clr3
        // bottom-right), each repacked from 0xAARRGGBB to 0xRRGGBBAA; GL blends them across both
        // triangles.
        rectColorData[0] = rotateColorBits(clr0);
        rectColorData[1] = rotateColorBits(clr1);
        rectColorData[2] = rotateColorBits(clr2);
        rectColorData[3] = rotateColorBits(clr3);

        rectVertexBuffer.put(rectVertexData);
        rectVertexBuffer.position(0);
        rectColorBuffer.put(rectColorData);
        rectColorBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectVertexBuffer);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, rectColorBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void drawRoundRectGlow(GL10 gl, RectF rect, float radius, float w, int color)
    {
        // Draws an anti-aliased outline of a rounded rectangle. It uses drawLine's three-band
        // profile, bent around four quarter-circle corners, with the straight edges formed by
        // joining one corner's last point to the next corner's first. A width of zero or less
        // draws nothing.
        if (w <= 0)
            return;

        setRenderState(gl, false, true, 0);

        if (roundRectVertexBuffer == null)
        {
            // Sized for 37 ring points: the first and last add one vertex each and the 35 in
            // between add ten each, so the last write reaches float 2 + 35 * 20 + 13 = 715, i.e.
            // 716 floats and 358 vertices.
            roundRectVertexBuffer = allocateFloatBuffer((roundRectVertexData = new float[716]).length);
            roundRectColorBuffer = allocateIntBuffer((roundRectColorData = new int[358]).length);
        }

        // rectLeft / rectTop end up holding the larger coordinates
        float rectRight = rect.left, rectLeft = rect.right;
        // The swaps let the corner math work whichever way round left/right and top/bottom are
        // given.
        if (rectLeft < rectRight) { float t = rectLeft; rectLeft = rectRight; rectRight = t; }

        float rectBottom = rect.top, rectTop = rect.bottom;
        if (rectTop < rectBottom) { float t = rectTop; rectTop = rectBottom; rectBottom = t; }

        // The radius is capped at half the shorter side so opposite corners never overlap; a 40 x
        // 20 rectangle allows at most 10.
        float maxRadius = Math.min(rectLeft - rectRight, rectTop - rectBottom) * .5f;
        if (radius > maxRadius)
            radius = maxRadius;

        int alpha = color >>> 24;

        int intW = (int)w;
        float left22 = w - intW;

        // empirical inner (wAdjust) and outer (wAdjust2) edge widths for anti-aliasing
        float wAdjust = 0.05f;
        float wAdjust2;
        if (w < 1) { wAdjust2 = .48f + .32f * left22; alpha *= left22; }
        else
        if (w < 2) { wAdjust += .33f * left22; wAdjust2 = .768f + .312f * left22; }
        else
        if (w < 3) { wAdjust = .38f + .58f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 4) { wAdjust = .96f + .48f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 5) { wAdjust = 1.44f + .46f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 6) { wAdjust = 1.9f + .6f * left22; wAdjust2 = 1.08f; }
        else
        { wAdjust = 2.5f + .5f * (w - 6); wAdjust2 = 1.08f; }

        // Core vertices carry the computed alpha and outer ones alpha 0, as in drawLine.
        int colorStart = combineAlpha(color & 0xffffff, alpha);
        int colorEnd = shiftColorLeft(color & 0xffffff);

        // Starting at -1 forces the first point to set up corner 0.
        int segIdx = -1;
        float angleBase = 0f, cx = 0f, cy = 0f;
        // 37 points: nine per corner (i % 9 from 0 to 8) over four corners, plus i = 36, which
        // wraps back to corner 0 at angle 0, repeats point 0 and closes the loop.
        for (int i = 0, iv = 0, ic = 0; i <= 36; ++i)
        {
            // i / 9 picks the corner: 0-8 corner 0, 9-17 corner 1, 18-26 corner 2, 27-35 corner 3,
            // and 36 maps back to 0 through % 4.
            int nextSegIdx = (i / 9) % 4;

            if (segIdx != nextSegIdx)
            {
                // Each corner starts a quarter turn after the previous one. Eight steps of
                // 0.19634955 add up to about 1.5708, so a corner's nine points sweep exactly its
                // own quarter.
                angleBase = (float) (nextSegIdx * (Math.PI / 2));
                switch (nextSegIdx)
                {
                    // Corner 0 sits at the larger x and smaller y. The corners then move to
                    // smaller x (1), then to larger y (2), then back to larger x (3).
                    case 0: cx = rectLeft - radius;  cy = rectBottom + radius; break;
                    case 1: cx = rectRight + radius; cy = rectBottom + radius; break;
                    case 2: cx = rectRight + radius; cy = rectTop - radius; break;
                    case 3: cx = rectLeft - radius;  cy = rectTop - radius; break;
                }
                segIdx = nextSegIdx;
            }

            double angle = 0.19634955f * (i % 9) + angleBase;
            float sin = (float)Math.sin(angle);
            float cos = (float)Math.cos(angle);

            // vy subtracts sin, so a growing angle moves toward smaller y. The inner and outer
            // offsets point along the radius (cos, -sin), which makes the bands perpendicular to
            // the arc.
            float vx = cos * radius + cx;
            float vy = cy - sin * radius;
            float innerX = wAdjust * cos;
            float innerY = -wAdjust * sin;
            float outerX = cos * wAdjust2;
            float outerY = -wAdjust2 * sin;

            // Each point writes its four vertices two vertices apart (every fourth float), and the
            // next point fills the gaps. Two consecutive points therefore interleave into
            // drawLine's eight-vertex order: outer-, outer-, core-, core-, core+, core+, outer+,
            // outer+.
            roundRectVertexData[iv] = vx - innerX - outerX;
            roundRectVertexData[iv + 1] = vy - innerY - outerY;
            roundRectVertexData[iv + 4] = vx - innerX;
            roundRectVertexData[iv + 5] = vy - innerY;
            roundRectVertexData[iv + 8] = vx + innerX;
            roundRectVertexData[iv + 9] = vy + innerY;
            roundRectVertexData[iv + 12] = vx + innerX + outerX;
            roundRectVertexData[iv + 13] = vy + innerY + outerY;

            // Colors use the same two-slot stride: transparent in the outer slots, the line color
            // in the core slots.
            roundRectColorData[ic + 6] = colorEnd;
            roundRectColorData[ic] = colorEnd;
            roundRectColorData[ic + 4] = colorStart;
            roundRectColorData[ic + 2] = colorStart;

            // The first and last points only open or close a band group, so they advance by a
            // single vertex; interior points also write the stitching vertices below.
            if (i == 0 || i == 36)
            {
                iv += 2; ++ic;
                continue;
            }

            // Stitching: the point's outer+ vertex is repeated twice, then its four vertices are
            // copied to the start of the next eight-vertex group, so the strip restarts from the
            // outer- side. The bridging triangles are either degenerate or have only transparent
            // vertices, so nothing visible is drawn between groups.
            roundRectVertexData[iv + 16] = roundRectVertexData[iv + 14] = roundRectVertexData[iv + 12];
            roundRectVertexData[iv + 17] = roundRectVertexData[iv + 15] = roundRectVertexData[iv + 13];
            roundRectVertexData[iv + 18] = roundRectVertexData[iv];
            roundRectVertexData[iv + 19] = roundRectVertexData[iv + 1];
            roundRectVertexData[iv + 22] = roundRectVertexData[iv + 4];
            roundRectVertexData[iv + 23] = roundRectVertexData[iv + 5];
            roundRectVertexData[iv + 26] = roundRectVertexData[iv + 8];
            roundRectVertexData[iv + 27] = roundRectVertexData[iv + 9];
            roundRectVertexData[iv + 30] = roundRectVertexData[iv + 12];
            roundRectVertexData[iv + 31] = roundRectVertexData[iv + 13];


            // The copies take colors matching their originals: the repeated outer+ copies and the
            // new outer- slot are transparent, and the repeated core slots are opaque.
            roundRectColorData[ic + 8] = colorEnd;
            roundRectColorData[ic + 7] = colorEnd;
            roundRectColorData[ic + 15] = colorEnd;
            roundRectColorData[ic + 9] = colorEnd;

            roundRectColorData[ic + 13] = colorStart;
            roundRectColorData[ic + 11] = colorStart;

            // Ten vertices per interior point: two outer+ copies plus an eight-slot group shared
            // with the next point.
            iv += 20; ic += 10;
        }

        roundRectVertexBuffer.put(roundRectVertexData);
        roundRectVertexBuffer.position(0);
        roundRectColorBuffer.put(roundRectColorData);
        roundRectColorBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, roundRectVertexBuffer);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, roundRectColorBuffer);
        // All 358 vertices are drawn as one strip; the arrays are rewritten in full on every call.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 358);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void drawProgressRoundRect(GL10 gl, RectF rect, float radius, float w, int color0, int color1, int dirX, int dirY, float progress)
    {
        // Draws an outline of a rounded rectangle whose color runs from color0 at the starting
        // edge to color1 at distance progress. It uses drawRoundRectGlow's band geometry plus two
        // inserted points on the sides parallel to the run. dirY == 0 means a horizontal run,
        // where the sign of dirX picks left-to-right or right-to-left; otherwise the sign of dirY
        // picks top-down or bottom-up.
        if (w <= 0) return;

        // skip invalid rects
        float width = rect.width(), height = rect.height();
        // Empty or inverted rectangles draw nothing. Progress under .1 also returns, which keeps
        // the divisions by progress below away from zero.
        if (width <= 0 || height <= 0)
            return;

        if (progress < .1f)
            return;

        setRenderState(gl, false, true, 0);

        if (ringVertexBuffer == null)
        {
            // 756 floats = 378 vertices: 39 ring points (the 37 corner points plus two split
            // points) in drawRoundRectGlow's layout, with 2 + 37 * 20 + 13 = 755 as the last index
            // written.
            ringVertexBuffer = allocateFloatBuffer((ringVertexData = new float[756]).length);
            ringColorBuffer = allocateIntBuffer((ringColorData = new int[378]).length);
        }

        // rect.left/top are used as given, which the width/height check above already requires to
        // be the smaller sides.
        float maxRadius = Math.min(rect.width(), rect.height()) * .5f;
        if (radius > maxRadius)
            radius = maxRadius;

        int alphaStart = color0 >>> 24;
        int alphaEnd = color1 >>> 24;

        int intW = (int)w;
        float left22 = w - intW;

        // empirical inner (wAdjust) and outer (wAdjust2) edge widths for anti-aliasing
        float wAdjust = 0.05f;
        float wAdjust2;
        // Below width 1, both end alphas are scaled by the fractional width.
        if (w < 1) { wAdjust2 = .48f + .32f * left22; alphaStart *= left22; alphaEnd *= left22; }
        else
        if (w < 2) { wAdjust += .33f * left22; wAdjust2 = .768f + .312f * left22; }
        else
        if (w < 3) { wAdjust = .38f + .58f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 4) { wAdjust = .96f + .48f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 5) { wAdjust = 1.44f + .46f * left22; wAdjust2 = 1.08f; }
        else
        if (w < 6) { wAdjust = 1.9f + .6f * left22; wAdjust2 = 1.08f; }
        else
        { wAdjust = 2.5f + .5f * (w - 6); wAdjust2 = 1.08f; }

        // Each end of the gradient has an opaque core color and a transparent edge color.
        int clrStart0 = combineAlpha(color0 & 0xffffff, alphaStart);
        int clrEnd0 = shiftColorLeft(color0 & 0xffffff);
        int clrStart1 = combineAlpha(color1 & 0xffffff, alphaEnd);
        int clrEnd1 = shiftColorLeft(color1 & 0xffffff);


        boolean horiz = dirY == 0;
        // Length of the side the progress runs along: the width for horizontal runs, the height
        // otherwise.
        float sideLength = horiz ? width : height;

        float remainingSide = sideLength - 2f * radius;   // straightaways
        // The split point is placed at progress only when progress lies strictly inside the
        // straight part; splitPos is then its fraction of that part. Example: width 100, radius
        // 10, progress 40 gives remainingSide 80 and splitPos (40 - 10) / 80 = 0.375, so the split
        // lands 40 from the starting edge.
        boolean inSegment = remainingSide > .1f && progress > radius && progress < sideLength - radius;
        float splitPos;
        if (inSegment)
            splitPos = (progress - radius) / remainingSide;
        else
            splitPos = .5f;

        int segIdx = -1;
        float angleBase = 0f;
        float cornerX = 0f, cornerY = 0f;

        // set for one extra pass that inserts a point on the straight side the progress runs along
        boolean atSplit = false;

        // A while loop rather than a for loop, because a split pass reprocesses the same i without
        // advancing it.
        int i = 0, iv = 0, ic = 0;
        while (i <= 36)
        {
            int nextSegIdx = (i / 9) % 4;

            if (segIdx != nextSegIdx)
            {
                angleBase = (float) (nextSegIdx * (Math.PI / 2));

                // corners
                switch (nextSegIdx)
                {
                    // With top as the smaller y, the corners are 0 top-right, 1 top-left, 2
                    // bottom-left, 3 bottom-right; angle 0 points toward larger x and angle PI/2
                    // toward smaller y.
                    case 0: cornerX = rect.right - radius; cornerY = rect.top + radius; break;
                    case 1: cornerX = rect.left + radius;  cornerY = rect.top + radius; break;
                    case 2: cornerX = rect.left + radius;  cornerY = rect.bottom - radius; break;
                    case 3: cornerX = rect.right - radius; cornerY = rect.bottom - radius; break;
                }
                segIdx = nextSegIdx;
            }

            int step = i % 9;
            double angle = angleBase + 0.19634955f * step;
            float cos = (float)Math.cos(angle);
            float sin = (float)Math.sin(angle);
            float vx = cornerX + cos * radius;
            float vy = cornerY - sin * radius;

            int colorStart, colorEnd;
            // A split pass takes the last point of the corner just finished and moves it along the
            // straight side to the split position, e.g. left + radius + remainingSide * splitPos
            // for left-to-right. Horizontal runs split after corners 0 and 2 (the top and bottom
            // edges), vertical runs after corners 1 and 3 (the left and right edges).
            if (atSplit)
            {
                if (horiz)
                {
                    if (dirX > 0)
                        vx = rect.left + radius + remainingSide * splitPos;
                    else
                        vx = rect.right - radius - remainingSide * splitPos;
                }
                else
                if (dirY > 0)
                    vy = rect.top + radius + remainingSide * splitPos;
                else
                    vy = rect.bottom - radius - remainingSide * splitPos;

                // Inside the straight part the split point sits exactly at progress and gets
                // color1. Otherwise it stays at mid-side (splitPos .5) with a partial blend.
                if (inSegment)
                {
                    colorStart = clrStart1;
                    colorEnd = clrEnd1;
                }
                else
                {
                    // Blend toward color1 at mid-side, capped at 1: sideLength 100 and progress 95
                    // give 50 / 95, about 0.53.
                    float inLerp = Math.min(sideLength * .5f / progress, 1f);
                    colorStart = Util.lerpColor(clrStart0, clrStart1, inLerp);
                    colorEnd = Util.lerpColor(clrEnd0, clrEnd1, inLerp);
                }
            }
            else
            {
                // distance from the starting edge along the progress direction
                float p;
                // For regular points, the distance from the starting edge divided by progress is
                // the blend toward color1.
                if (horiz)
                    p = dirX > 0 ? vx - rect.left : rect.right - vx;
                else
                    p = dirY > 0 ? vy - rect.top : rect.bottom - vy;

                p /= progress;
                colorStart = Util.lerpColor(clrStart0, clrStart1, p);
                colorEnd = Util.lerpColor(clrEnd0, clrEnd1, p);
            }

            float innerX = wAdjust * cos;
            float innerY = -wAdjust * sin;
            float outerX = cos * wAdjust2;
            float outerY = -wAdjust2 * sin;

            ringVertexData[iv] = vx - innerX - outerX;
            ringVertexData[iv + 1] = vy - innerY - outerY;

            ringVertexData[iv + 4] = vx - innerX;
            ringVertexData[iv + 5] = vy - innerY;

            ringVertexData[iv + 8] = vx + innerX;
            ringVertexData[iv + 9] = vy + innerY;

            ringVertexData[iv + 12] = vx + innerX + outerX;
            ringVertexData[iv + 13] = vy + innerY + outerY;

            ringColorData[ic + 6] = colorEnd;
            ringColorData[ic] = colorEnd;
            ringColorData[ic + 4] = colorStart;
            ringColorData[ic + 2] = colorStart;

            // Same stitching as drawRoundRectGlow: the first and last points advance one vertex,
            // the others ten, and repeated vertices bridge into the next group.
            if (i != 0 && i != 36)
            {
                ringVertexData[iv + 14] = ringVertexData[iv + 12];
                ringVertexData[iv + 16] = ringVertexData[iv + 12];

                ringVertexData[iv + 15] = ringVertexData[iv + 13];
                ringVertexData[iv + 17] = ringVertexData[iv + 13];

                ringVertexData[iv + 18] = ringVertexData[iv];
                ringVertexData[iv + 19] = ringVertexData[iv + 1];

                ringVertexData[iv + 22] = ringVertexData[iv + 4];
                ringVertexData[iv + 23] = ringVertexData[iv + 5];

                ringVertexData[iv + 26] = ringVertexData[iv + 8];
                ringVertexData[iv + 27] = ringVertexData[iv + 9];

                ringVertexData[iv + 30] = ringVertexData[iv + 12];
                ringVertexData[iv + 31] = ringVertexData[iv + 13];


                ringColorData[ic + 8] = colorEnd;
                ringColorData[ic + 7] = colorEnd;
                ringColorData[ic + 15] = colorEnd;
                ringColorData[ic + 9] = colorEnd;

                ringColorData[ic + 13] = colorStart;
                ringColorData[ic + 11] = colorStart;

                iv += 20; ic += 10;
            }
            else
            {
                iv += 2; ++ic;
            }

            // After a corner's last point (step 8), when the side that follows runs along the
            // progress direction, the loop continues without ++i. The same i is then handled once
            // more with atSplit set, and the flag is cleared after that second pass.
            if (step == 8 && !atSplit)
            {
                if (horiz)
                {
                    if (nextSegIdx == 0 || nextSegIdx == 2)
                    {
                        atSplit = true;
                        continue;
                    }
                }
                else
                if (nextSegIdx == 1 || nextSegIdx == 3)
                {
                    atSplit = true;
                    continue;
                }
            }
            ++i;
            atSplit = false;
        }

        ringVertexBuffer.put(ringVertexData);
        ringVertexBuffer.position(0);
        ringColorBuffer.put(ringColorData);
        ringColorBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, ringVertexBuffer);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, ringColorBuffer);
        // Every call makes both split passes, even when progress lies outside the straight part,
        // so the count is always 378.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 378);
    }

    /**
     * Fills a rounded rectangle with one flat color as a single 36-vertex triangle strip that
     * zigzags between left and right from the top edge down to the bottom edge; the shape is
     * filled, not outlined.
     */
    public static void strokeRoundRect(GL10 gl, RectF rect, float radius, int color)
    {
        setRenderState(gl, false, false, color);

        // 72 floats: two loops of nine iterations, each writing one left and one right vertex.
        if (outlineVertexBuffer == null)
            outlineVertexBuffer = allocateFloatBuffer((outlineVertexData = new float[72]).length);

        float maxRadius = Math.min(rect.width(), rect.height()) * .5f;
        if (radius > maxRadius)
            radius = maxRadius;

        // Centers of the corner arcs: the sides pulled in by the radius.
        float left = rect.left + radius;
        float right = rect.right - radius;
        float top = rect.top + radius;
        float bottom = rect.bottom - radius;

        int iv = 0;
        // Top half: angle 0 gives the pair (left, rect.top)-(right, rect.top), and the sweep ends
        // near PI/2 with (rect.left, top)-(rect.right, top), tracing both top corners at once.
        for (int i = 0; i <= 8; ++i)
        {
            double angle = i * 0.19634955f;
            float rx = (float)Math.sin(angle) * radius;
            float ry = (float)Math.cos(angle) * radius;
            // top
            outlineVertexData[iv++] = left - rx;
            outlineVertexData[iv++] = top - ry;

            outlineVertexData[iv++] = right + rx;
            outlineVertexData[iv++] = top - ry;
        }

        // The bottom half swaps sin and cos. It starts at (rect.left, bottom)-(rect.right, bottom)
        // and ends at (left, rect.bottom)-(right, rect.bottom), so the strip runs straight down
        // the sides between the two halves.
        for (int i = 0; i <= 8; ++i)
        {
            double angle = i * 0.19634955f;
            float rx = (float)Math.cos(angle) * radius;
            float ry = (float)Math.sin(angle) * radius;
            // bottom
            outlineVertexData[iv++] = left - rx;
            outlineVertexData[iv++] = bottom + ry;

            outlineVertexData[iv++] = right + rx;
            outlineVertexData[iv++] = bottom + ry;
        }

        outlineVertexBuffer.put(outlineVertexData);
        outlineVertexBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, outlineVertexBuffer);

        // Each consecutive pair of left/right pairs forms a quad; the last top pair and the first
        // bottom pair span the straight sides.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 36);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void strokeGradientRoundRect(GL10 gl, RectF rect, float radius, int color0, int color1, int dirX, int dirY, float progress, boolean reversed)
    {
        // skip invalid rects
        float width = rect.width(), height = rect.height();
        // Fills a rounded rectangle with a gradient along dirX/dirY, from color0 at the starting
        // edge to color1 at distance progress. The shape is built from vertex pairs across the
        // run: a start cap, an optional split pair and an end cap. With reversed set, the start is
        // a flat edge instead of a rounded cap. Empty rectangles draw nothing.
        if (width <= 0 || height <= 0)
            return;

        // For progress under .1, the normal form draws a solid color1 shape with strokeRoundRect
        // instead. The reversed form clamps progress to .1 so the divisions below stay finite.
        if (progress < .1f)
        {
            if (!reversed)
            {
                strokeRoundRect(gl, rect, radius, color1);
                return;
            }
            progress = .1f;
        }

        setRenderState(gl, false, true, 0);

        float maxRadius = Math.min(width, height) * .5f;
        if (radius > maxRadius)
            radius = maxRadius;

        // 38 vertices = 19 pairs: nine for the start cap, one at the split, nine for the end cap.
        // The arrays are sized for this maximum, whatever the case.
        int pointCount = 38;
        if (arcVertexBuffer == null)
        {
            arcVertexData = new float[76];
            arcColorData = new int[38];
            arcVertexBuffer = allocateFloatBuffer(arcVertexData.length);
            arcColorBuffer = allocateIntBuffer(arcColorData.length);
        }

        // the start side is a flat edge instead of a rounded cap
        if (reversed)
            pointCount = 22;

        // Both end colors are repacked to 0xRRGGBBAA for the color array, and every blend below
        // works on these packed values.
        int clrStartLeft = rotateColorBits(color0);
        int clrEndRight = rotateColorBits(color1);

        boolean horiz = dirY == 0;
        // For vertical runs the height is stored in width, so from here on width means the length
        // along the run.
        if (!horiz)
            width = height;

        // The reversed form has no start cap, so its straight part begins right at the edge. d is
        // the length of the straight part between the caps.
        float startInset = reversed ? 0f : radius;
        float d = width - startInset - radius;   // straightaways
        // Example: width 100, radius 10, not reversed, progress 40 gives d = 80 and splitPos = (40
        // - 10) / 80 = 0.375, which puts the split at left + 10 + 30 = left + 40, exactly at
        // progress.
        boolean inSegment = d > .1f && progress > startInset && progress < width - radius;
        float splitPos;
        if (inSegment)
            splitPos = (progress - startInset) / d;
        else
        {
            // Without a split pair two vertices are dropped: 36 normally, 20 reversed.
            pointCount -= 2;
            splitPos = 0f;
        }

        // start cap centers (startX1, startY1) / (startX2, startY2), end cap centers (endX1, endY1) / (endX2, endY2),
        // the second center of each cap is mirrored by mirrorX / mirrorY; the split edge runs from (splitX1, splitY1) to (splitX2, splitY2)
        float startX1, startY1, startX2, startY2;
        float endX1, endY1, endX2, endY2;
        float mirrorX, mirrorY;
        float splitX1, splitY1, splitX2, splitY2;
        float angleStart, angleDir;
        if (horiz)
        {
            // Horizontal runs use the top and bottom rows of corner centers. The second vertex of
            // each pair mirrors the first in y (mirrorY = -1). Left-to-right starts its cap sweep
            // at angle PI and turns toward PI/2.
            if (dirX > 0)
            {
                startX1 = rect.left + radius;
                endX1 = rect.right - radius;
                endY1 = rect.top + radius;
                startY2 = rect.bottom - radius;
                splitX1 = rect.left + startInset + d * splitPos;
                angleDir = -1f;
                angleStart = 3.1415927f;
            }
            else
            {
                endX1 = rect.left + radius;
                endY1 = rect.top + radius;
                startY2 = rect.bottom - radius;
                startX1 = rect.right - radius;
                // Right-to-left starts at angle 0 and turns the other way, mirroring the sweep in
                // x.
                angleDir = 1f;
                splitX1 = rect.right - startInset - d * splitPos;
                angleStart = 0f;
            }
            splitY1 = rect.top;
            splitY2 = rect.bottom;
            endY2 = startY2;
            endX2 = endX1;
            startX2 = startX1;
            mirrorX = 1f;
            mirrorY = -1f;
            splitX2 = splitX1;
            startY1 = endY1;
        }
        else
        {
            // Vertical runs pair the left and right columns of corner centers and mirror in x
            // instead (mirrorX = -1). Top-down starts at PI/2 and turns toward PI; bottom-up
            // starts at 3 * PI/2.
            if (dirY > 0)
            {
                endX1 = rect.left + radius;
                endX2 = rect.right - radius;
                startY1 = rect.top + radius;
                endY1 = rect.bottom - radius;
                splitY2 = rect.top + startInset + d * splitPos;
                angleDir = 1f;
                angleStart = 1.5707964f;
            }
            else
            {
                endX1 = rect.left + radius;
                endX2 = rect.right - radius;
                endY1 = rect.top + radius;
                startY1 = rect.bottom - radius;
                angleDir = -1f;
                splitY2 = rect.bottom - startInset - d * splitPos;
                angleStart = 4.712389f;
            }
            splitX1 = rect.left;
            splitX2 = rect.right;
            endY2 = endY1;
            startX2 = endX2;
            startX1 = endX1;
            startY2 = startY1;
            mirrorX = -1f;
            mirrorY = 1f;
            splitY1 = splitY2;
        }

        // Blend per unit of cap geometry. A start-cap pair at distance radius * (1 - cos) from the
        // start edge gets (1 - cos) * colorScale, which is its distance divided by progress.
        float colorScale = radius / progress;
        int iv, ic;
        if (reversed)
        {
            // Reversed start: a single flat pair along the starting edge, spanning the whole
            // cross-section, in color0.
            float x1, y1, x2, y2;
            if (horiz)
            {
                if (dirX > 0)
                    x1 = rect.left;
                else
                    x1 = rect.right;
                y1 = rect.top;
                y2 = rect.bottom;
                x2 = x1;
            }
            else
            {
                if (dirY > 0)
                    y1 = rect.top;
                else
                    y1 = rect.bottom;
                x1 = rect.left;
                x2 = rect.right;
                y2 = y1;
            }
            arcVertexData[0] = x1;
            arcVertexData[1] = y1;
            arcVertexData[2] = x2;
            arcVertexData[3] = y2;
            arcColorData[0] = clrStartLeft;
            arcColorData[1] = clrStartLeft;
            iv = 4;
            ic = 2;
        }
        else
        {
            iv = 0;
            ic = 0;
            // start cap
            for (int i = 0; i <= 8; ++i)
            {
                // Nine pairs from the start edge (flat angle 0, at the centers' row or column) out
                // to the side edges (flat angle near PI/2). Left-to-right, flat 0 gives
                // (rect.left, top + r)-(rect.left, bottom - r), and the last pair gives (left + r,
                // rect.top)-(left + r, rect.bottom).
                float flatAngle = i * 0.19634955f;
                double angle = angleStart + flatAngle * angleDir;
                float localX = (float)Math.cos(angle) * radius;
                float localY = (float)Math.sin(angle) * radius;

                arcVertexData[iv] = startX1 + localX;
                arcVertexData[iv + 1] = startY1 - localY;
                arcVertexData[iv + 2] = startX2 + localX * mirrorX;
                arcVertexData[iv + 3] = startY2 - localY * mirrorY;
                iv += 4;

                // Blend is the distance from the start edge over progress, capped at 1: with
                // radius 10 and progress 40, the last pair gets 10 / 40 = 0.25.
                int color = Util.lerpColor(clrStartLeft, clrEndRight, Math.min((1f - (float)Math.cos(flatAngle)) * colorScale, 1f));
                arcColorData[ic] = color;
                arcColorData[ic + 1] = color;
                ic += 2;
            }
        }

        // The split pair spans the whole cross-section at progress and takes color1 exactly.
        if (inSegment)  // middle segment
        {
            arcVertexData[iv] = splitX1;
            arcVertexData[iv + 1] = splitY1;
            arcVertexData[iv + 2] = splitX2;
            arcVertexData[iv + 3] = splitY2;
            iv += 4;

            arcColorData[ic] = clrEndRight;
            arcColorData[ic + 1] = clrEndRight;
            ic += 2;
        }

        // end cap
        float endAngle = angleStart + angleDir * 1.5707964f;
        // The end cap starts a quarter turn on from the start angle. inLerp is the blend at its
        // first pair, (length - radius) / progress, and the cap blends only when progress reaches
        // into it; otherwise every end-cap pair is color1. Example: length 100, radius 10,
        // progress 95 gives 90 / 95, about 0.947.
        float inLerp = (width - radius) / progress;
        boolean useLerp = inLerp < 1f;
        for (int i = 0; i <= 8; ++i)
        {
            float flatAngle = i * 0.19634955f;
            double angle = flatAngle * angleDir + endAngle;
            float localX = (float)Math.cos(angle) * radius;
            float localY = (float)Math.sin(angle) * radius;

            arcVertexData[iv] = endX1 + localX;
            arcVertexData[iv + 1] = endY1 - localY;
            arcVertexData[iv + 2] = endX2 + localX * mirrorX;
            arcVertexData[iv + 3] = endY2 - localY * mirrorY;
            iv += 4;

            int color;
            // sin(flat) * colorScale adds the distance past the cap's start, so the blend is again
            // distance / progress, capped at 1.
            if (useLerp)
                color = Util.lerpColor(clrStartLeft, clrEndRight, Math.min((float)Math.sin(flatAngle) * colorScale + inLerp, 1f));
            else
                color = clrEndRight;

            arcColorData[ic] = color;
            arcColorData[ic + 1] = color;
            ic += 2;
        }

        arcVertexBuffer.put(arcVertexData);
        arcVertexBuffer.position(0);
        arcColorBuffer.put(arcColorData);
        arcColorBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, arcVertexBuffer);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, arcColorBuffer);
        // Draws 36, 38, 20 or 22 vertices depending on the split and reversed cases. Entries
        // beyond that count, left from earlier calls, are uploaded but not drawn.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, pointCount);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void drawRoundRectStrokeGlow(GL10 gl, RectF rect, float radius, int colorStroke, float strokeWidth, int colorGlow)
    {
        // Fill first, then the glow outline on top with the same radius; strokeWidth is the glow's
        // band width.
        strokeRoundRect(gl, rect, radius, colorStroke);
        drawRoundRectGlow(gl, rect, radius, strokeWidth, colorGlow);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void drawTriangle(GL10 gl, float x1, float y1, float x2, float y2, float x3, float y3, int color)
    {
        // Reuses fillRect's scratch buffer, whose eight floats have room for three vertices.
        setRenderState(gl, false, false, color);

        if (rectVertexBuffer == null)
            rectVertexBuffer = allocateFloatBuffer((rectVertexData = new float[4 * 2]).length);

        rectVertexData[0] = x1;
        rectVertexData[1] = y1;
        rectVertexData[2] = x2;
        rectVertexData[3] = y2;
        rectVertexData[4] = x3;
        rectVertexData[5] = y3;

        // Only the first six floats are copied; the last two entries keep whatever an earlier
        // rectangle left, and GL reads just three vertices.
        rectVertexBuffer.put(rectVertexData, 0, 3 * 2);
        rectVertexBuffer.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectVertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void setRenderState(GL10 gl, boolean usingTexture, boolean usingColorArray, int color)
    {
        // Texturing and the texture coordinate array are switched together, and only when the
        // cached flag differs from the request.
        if (textureEnabled != usingTexture)
        {
            textureEnabled = usingTexture;
            if (usingTexture)
            {
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
            else
            {
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
        }

        if (colorArrayEnabled != usingColorArray)
        {
            colorArrayEnabled = usingColorArray;
            if (usingColorArray)
            {
                // Turning the color array on sets currentColor to 0, so once the array is off
                // again, any nonzero flat color is sent afresh.
                currentColor = 0;
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            }
            else
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }

        // The flat color matters only without a color array. It is sent only when it changes, with
        // each 0xAARRGGBB byte converted to 0..1: 0x80FF0000 gives (1, 0, 0, about 0.502).
        if (!colorArrayEnabled && currentColor != color)
        {
            currentColor = color;
            gl.glColor4f((color >>> 16 & 255)/255f, (color >>> 8 & 255)/255f, (color & 255)/255f, (color >>> 24)/255f);
        }
    }
    /**
     * Turns off all four states, vertex array included, and clears both cached flags;
     * resetRenderState must run again before any draw here.
     */
    public static void disableClientStates(GL10 gl)
    {
        colorArrayEnabled = textureEnabled = false;

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static int getMaxTextureSize() { return maxTextureSize; }
    //------------------------------------------------------------------------------------------------------------------
    public static void initCapabilities(GL10 gl)
    {
        // Queries the current context, so this runs on the GL thread with a context current.
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        // Repeating textures need full support; clamped textures also accept the limited
        // extensions, which is how adjustTextureSize and isValidTextureSize choose between the two
        // flags.
        supportsNpot = extensions.contains("GL_OES_texture_npot") || extensions.contains("GL_ARB_texture_non_power_of_two");
        supportsNpotLimited = supportsNpot || extensions.contains("GL_APPLE_texture_2D_limited_npot") || extensions.contains("GL_IMG_texture_npot");
        int[] temp = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, temp, 0);
        maxTextureSize = temp[0];
        Logger.log("Max tex sz: " + maxTextureSize);
        initialized = true;
    }
    /**
     * With NPOT support any even size passes; without it only powers of two do. So 300 passes only
     * with support, 301 never passes, and 256 passes either way.
     */
    public static boolean isValidTextureSize(int size, boolean repeating)
    {
        boolean npotSupported = repeating ? supportsNpot : supportsNpotLimited;
        return npotSupported ? (size & 1) == 0 : Util.isPowerOfTwo(size);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static void createTexture(GL10 gl, int[] textureId, int width, int height, byte[] argbData, boolean smooth, boolean repeat)
    {
        // unsupported sizes are only logged
        if (!isValidTextureSize(width, repeat) || !isValidTextureSize(height, repeat))
            Logger.log("invalid tex size: " + width + "x" + height);

        // glGenTextures stores a fresh name in textureId[0], replacing any name already there
        // without deleting it. The new texture is then bound so that the parameters and the upload
        // apply to it.
        gl.glGenTextures(1, textureId, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);

        setTextureParams(gl, smooth, repeat);

        // Uploads width * height texels as RGBA unsigned bytes, read from the array in R, G, B, A
        // order; a null array only allocates the storage.
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, argbData == null ? null : ByteBuffer.wrap(argbData));
        checkGlError(gl);
    }
    /**
     * Uploads a bitmap at its own size to a new texture, after logging any size the device may
     * reject; GLUtils.texImage2D picks the GL format from the bitmap.
     */
    public static void createTextureFromBitmap(GL10 gl, int[] textureId, Bitmap bitmap, boolean smooth, boolean repeat)
    {
        int width = bitmap.getWidth(), height = bitmap.getHeight();

        // unsupported sizes are only logged
        if (!isValidTextureSize(width, repeat) || !isValidTextureSize(height, repeat))
            Logger.log("invalid tex size: " + width + "x" + height);

        gl.glGenTextures(1, textureId, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);

        setTextureParams(gl, smooth, repeat);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError(gl);
    }
    //------------------------------------------------------------------------------------------------------------------
    public static class TextureSprite
    {
        /**
         * Attaches a QuadBatch and starts it on this sprite's texture; drawFrame adds to that
         * batch, so setBatch must come first and endDraw last. The linear argument goes into the
         * batch's colored flag, so it decides whether each frame's icolor is used.
         */
        public void setBatch(QuadBatch quadBatch, boolean linear)
        {
            batch = quadBatch;
            quadBatch.begin(textureId[0], linear);
        }

        /**
         * Frames sit side by side in one row of the bitmap, frameWidth apart from x 0. The texture
         * keeps the bitmap's size and is linear and clamped, and any previous texture is deleted
         * first.
         */
        public void load(GL10 gl, Bitmap bitmap, int frameCount, int frameWidth, int frameHeight)
        {
            deleteTexture(gl);

            this.frameCount = frameCount;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;

            textureWidth = bitmap.getWidth();
            textureHeight = bitmap.getHeight();

            GlHelper.createTextureFromBitmap(gl, textureId, bitmap, true, false);
        }

        /**
         * Forgets the texture name without calling glDeleteTextures, so later deleteTexture or
         * load calls will not delete it.
         */
        public void invalidate()
        {
            textureId[0] = 0;
        }

        /**
         * An out-of-range index falls back to frame 0. Example: frameWidth 64 in a 256-wide
         * texture at index 2 gives u from 0.5 to 0.75, while v runs from 0 to frameHeight /
         * textureHeight.
         */
        public void drawFrame(GL10 gl, int index, float x1, float y1, float x2, float y2, int icolor)
        {
            if (index < 0 || index >= frameCount)
                index = 0;

            float tx1 = (float)(index * frameWidth) / textureWidth;
            float ty1 = 0f, ty2 = (float)frameHeight / textureHeight + ty1;

            batch.addQuad(gl, x1, y1, x2, y2, tx1, ty1, tx1 + (float)frameWidth / textureWidth, ty2, icolor);
        }

        public void drawFrameInRect(GL10 gl, int index, RectF rect, int icolor)
        {
            drawFrame(gl, index, rect.left, rect.top, rect.right, rect.bottom, icolor);
        }

        /**
         * Draws any queued quads and detaches the batch; drawing again needs another setBatch.
         */
        public void endDraw(GL10 gl)
        {
            batch.end(gl);
            batch = null;
        }
        
        public void deleteTexture(GL10 gl)
        {
            if (textureId[0] != 0)
            {
                gl.glDeleteTextures(1, textureId, 0);
                textureId[0] = 0;
            }
        }
        
        /**
         * A one-element array because the GL texture calls take int arrays; 0 means no texture.
         */
        private int[] textureId = new int[1];
        private int textureWidth, textureHeight;
        private int frameWidth, frameHeight;
        private int frameCount;

        /**
         * Set by setBatch and cleared by endDraw.
         */
        QuadBatch batch;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static class Texture
    {
        /**
         * The decoded bitmap is uploaded and recycled right away, since glTexImage2D copies the
         * pixels into GL.
         */
        public void loadFromResource(GL10 gl, Context context, int resourceId, boolean smooth)
        {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            loadFromBitmap(gl, bitmap, smooth);
            bitmap.recycle();
        }
        //------------------------------------------------------------------------------------------------------------------
        public void loadFromBitmap(GL10 gl, Bitmap bitmap, boolean smooth)
        {
            // Deletes the previous texture so that reloading does not leave its name allocated.
            release(gl);

            // stretch the image to a supported texture size
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // Clamped sizes without aggressive reduction: a 300 x 200 bitmap becomes 512 x 256
            // without NPOT, or stays 300 x 200 with it.
            texWidth = GlHelper.adjustTextureSize(width, false, false);
            texHeight = GlHelper.adjustTextureSize(height, false, false);

            Bitmap tempBitmap = null;
            if (texWidth != width || texHeight != height)
            {
                // The destination rectangle is the whole texture, so the image is stretched to
                // fill it and coordinates 0..1 still cover the full image.
                tempBitmap = Bitmap.createBitmap(texWidth, texHeight, bitmap.getConfig());
                Canvas canvas = new Canvas(tempBitmap);
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, texWidth, texHeight), null);
                bitmap = tempBitmap;
            }

            GlHelper.createTextureFromBitmap(gl, textureId, bitmap, smooth, false);
            // Only the temporary copy is recycled; the caller's bitmap is left alone.
            if (tempBitmap != null)
                tempBitmap.recycle();
        }
        //------------------------------------------------------------------------------------------------------------------
        public int getTextureId() { return textureId != null ? textureId[0] : 0; }
        //------------------------------------------------------------------------------------------------------------------
        public void release(GL10 gl)
        {
            if (textureId[0] != 0)
            {
                gl.glDeleteTextures(1, textureId, 0);
                textureId[0] = 0;
            }
        }
        //------------------------------------------------------------------------------------------------------------------
        private int[] textureId = new int[1];
        /**
         * Texture size after adjustTextureSize; only written here.
         */
        private int texWidth, texHeight;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static class QuadBatch
    {
        /**
         * Starts a batch for a texture name and discards any queued quads. Binding waits until the
         * first flush.
         */
        public void begin(int textureId, boolean colored)
        {
            this.textureId = textureId;
            this.colored = colored;
            bound = false;
            count = 0;
        }
        /**
         * Same as begin but takes the name from a Texture, which must already be loaded for the
         * name to be nonzero.
         */
        public void beginWithTexture(Texture texture, boolean colored)
        {
            textureId = texture.getTextureId();
            this.colored = colored;
            bound = false;
            count = 0;
        }
        //------------------------------------------------------------------------------------------------------------------
        public void addQuad(GL10 gl, float x1, float y1, float x2, float y2, float tx1, float ty1, float tx2, float ty2, int icolor)
        {
            // Arrays and direct buffers for MAX_QUADS quads are created on the first quad, then
            // reused.
            if (vertexBuffer == null)
                allocateBuffers();

            // 2 triangles per quad
            int iv = count * 12;

            // Two triangles per quad, (x1,y1),(x2,y1),(x1,y2) and (x2,y1),(x1,y2),(x2,y2). That is
            // twelve floats drawn as GL_TRIANGLES, so separate quads need no stitching.
            vertexData[iv++] = x1;  vertexData[iv++] = y1;
            vertexData[iv++] = x2;  vertexData[iv++] = y1;
            vertexData[iv++] = x1;  vertexData[iv++] = y2;

            vertexData[iv++] = x2;  vertexData[iv++] = y1;
            vertexData[iv++] = x1;  vertexData[iv++] = y2;
            vertexData[iv++] = x2;  vertexData[iv++] = y2;

            iv = count * 12;

            // Texture coordinates follow the vertex order exactly, so (tx1,ty1) maps to (x1,y1)
            // and (tx2,ty2) to (x2,y2).
            texCoordData[iv++] = tx1;  texCoordData[iv++] = ty1;
            texCoordData[iv++] = tx2;  texCoordData[iv++] = ty1;
            texCoordData[iv++] = tx1;  texCoordData[iv++] = ty2;

            texCoordData[iv++] = tx2;  texCoordData[iv++] = ty1;
            texCoordData[iv++] = tx1;  texCoordData[iv++] = ty2;
            texCoordData[iv++] = tx2;  texCoordData[iv++] = ty2;

            // The quad's color goes on all six of its vertices as 0xRRGGBBAA. In an uncolored
            // batch icolor is ignored and flush draws in opaque white.
            if (colored)
            {
                if (colorBuffer == null)
                    allocateColors();
                icolor = GlHelper.rotateColorBits(icolor);
                for (int i = count * 6, to = i + 6; i < to; ++i)
                    colorData[i] = icolor;
            }

            // A full batch draws itself and starts over, so callers can add any number of quads.
            ++count;
            if (count >= MAX_QUADS)
                flush(gl);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void addRotatedQuad(GL10 gl, float centerX, float centerY, float halfWidth, float halfHeight, float viewAngle, int icolor)
        {
            if (vertexBuffer == null)
                allocateBuffers();
            
            int iv = count * 12;
            // Angle 0 takes the axis-aligned path and skips the trig.
            if (viewAngle == 0f)
            {
                float x1 = centerX - halfWidth;
                float y1 = centerY - halfHeight;
                float x2 = centerX + halfWidth;
                float y2 = centerY + halfHeight;

                vertexData[iv++] = x1;  vertexData[iv++] = y1;
                vertexData[iv++] = x2;  vertexData[iv++] = y1;
                vertexData[iv++] = x1;  vertexData[iv++] = y2;

                vertexData[iv++] = x2;  vertexData[iv++] = y1;
                vertexData[iv++] = x1;  vertexData[iv++] = y2;
                vertexData[iv++] = x2;  vertexData[iv++] = y2;
            }
            else
            {
                // pre-compute matrix
                float sin = (float)Math.sin(viewAngle);
                float cos = (float)Math.cos(viewAngle);

                // Each corner offset (tX, tY) from the center is rotated by viewAngle radians: x'
                // = cx + tX cos - tY sin, y' = cy + tX sin + tY cos. Example: half sizes 2 and 1
                // at angle PI/2 move corner (-2, -1) to about (cx + 1, cy - 2).
                float tX = -halfWidth, tY = -halfHeight;

                // vertices
                vertexData[iv++] = centerX + tX * cos - tY * sin; //x1;
                vertexData[iv++] = centerY + tX * sin + tY * cos; //y1;

                // Corners come out in addQuad's six-vertex order so that the full-texture
                // coordinates below line up.
                tX = halfWidth;

                vertexData[iv++] = centerX + tX * cos - tY * sin; //x2;
                vertexData[iv++] = centerY + tX * sin + tY * cos; //y1;

                tX = -halfWidth; tY = halfHeight;

                vertexData[iv++] = centerX + tX * cos - tY * sin; //x1;
                vertexData[iv++] = centerY + tX * sin + tY * cos; //y2;

                tX = halfWidth; tY = -halfHeight;

                vertexData[iv++] = centerX + tX * cos - tY * sin; //x2;
                vertexData[iv++] = centerY + tX * sin + tY * cos; //y1;

                tX = -halfWidth; tY = halfHeight;

                vertexData[iv++] = centerX + tX * cos - tY * sin; //x1;
                vertexData[iv++] = centerY + tX * sin + tY * cos; //y2;

                tX = halfWidth; tY = halfHeight;

                vertexData[iv++] = centerX + tX * cos - tY * sin; //x2;
                vertexData[iv++] = centerY + tX * sin + tY * cos; //y2;
            }

            // always the full texture
            float tx1 = 0,  ty1 = 0, tx2 = 1, ty2 = 1;
            iv = count * 12;

            texCoordData[iv++] = tx1;  texCoordData[iv++] = ty1;
            texCoordData[iv++] = tx2;  texCoordData[iv++] = ty1;
            texCoordData[iv++] = tx1;  texCoordData[iv++] = ty2;

            texCoordData[iv++] = tx2;  texCoordData[iv++] = ty1;
            texCoordData[iv++] = tx1;  texCoordData[iv++] = ty2;
            texCoordData[iv++] = tx2;  texCoordData[iv++] = ty2;

            if (colored)
            {
                if (colorBuffer == null)
                    allocateColors();
                icolor = GlHelper.rotateColorBits(icolor);
                for (int i = count * 6, to = i + 6; i < to; ++i)
                    colorData[i] = icolor;
            }

            ++count;
            if (count >= MAX_QUADS)
                flush(gl);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void end(GL10 gl)
        {
            // Draws what is queued. The texture stays bound for this batch, and adding can
            // continue until the next begin.
            flush(gl);
        }
        //------------------------------------------------------------------------------------------------------------------
        private void allocateBuffers()
        {
            // Vertex and texture coordinate arrays are the same size: six vertices of two floats
            // per quad.
            vertexData = new float[MAX_QUADS * 12];
            texCoordData = new float[MAX_QUADS * 12];
            vertexBuffer = GlHelper.allocateFloatBuffer(vertexData.length);
            texCoordBuffer = GlHelper.allocateFloatBuffer(texCoordData.length);
        }
        
        private void allocateColors()
        {
            // Color storage is created only for colored batches: six ints per quad.
            colorBuffer = GlHelper.allocateIntBuffer((colorData = new int[MAX_QUADS * 6]).length);
        }
        //------------------------------------------------------------------------------------------------------------------
        private void flush(GL10 gl)
        {
            // With nothing queued, there is no binding and no state change.
            if (count == 0)
                return;

            // The texture is bound once per begin. Later flushes in the same batch depend on
            // GL_TEXTURE_2D not having been rebound elsewhere in between.
            if (!bound)
            {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                bound = true;
            }
            int n = count;

            // Uncolored batches send -1, opaque white, so MODULATE leaves the texels unchanged.
            GlHelper.setRenderState(gl, true, colored, colored ? 0 : -1);
            vertexBuffer.put(vertexData, 0, n * 12);
            vertexBuffer.position(0);
            texCoordBuffer.put(texCoordData, 0, n * 12);
            texCoordBuffer.position(0);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

            if (colored)
            {
                colorBuffer.put(colorData, 0, n * 6);
                colorBuffer.position(0);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
            }
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, n * 6);
            // Resetting count refills the arrays from the start.
            count = 0;
        }
        //------------------------------------------------------------------------------------------------------------------
        private FloatBuffer vertexBuffer;
        private FloatBuffer texCoordBuffer;
        private IntBuffer colorBuffer;
        private float[] vertexData;
        private float[] texCoordData;
        private int[] colorData;
        private boolean colored, bound;
        private int count;

        /**
         * Texture name set by begin or beginWithTexture.
         */
        int textureId;

        /**
         * 1024 quads, i.e. 6144 vertices per draw call.
         */
        private static final int MAX_QUADS = 1024;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static class ImageTexture
    {
        /**
         * The decoded bitmap is recycled once it has been uploaded.
         */
        public void loadFromResource(GL10 gl, Context context, int resourceId, boolean smoothFilter)
        {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            loadFromBitmap(gl, bitmap, smoothFilter);
            bitmap.recycle();
        }
        //------------------------------------------------------------------------------------------------------------------
        public void loadFromBitmap(GL10 gl, Bitmap bitmap, boolean smoothFilter)
        {
            release(gl);

            width = bitmap.getWidth();
            height = bitmap.getHeight();

            // Sizes are adjusted as in Texture, but the image is not stretched to them.
            textureWidth = GlHelper.adjustTextureSize(width, false, false);
            textureHeight = GlHelper.adjustTextureSize(height, false, false);

            Bitmap tempBitmap = null;
            if (textureWidth != width || textureHeight != height)
            {
                tempBitmap = Bitmap.createBitmap(textureWidth, textureHeight, bitmap.getConfig());
                // The image is copied unscaled into the top-left corner, and eraseColor(0) makes
                // the padding fully transparent; draw therefore limits its texture coordinates to
                // the image part.
                tempBitmap.eraseColor(0);
                Canvas canvas = new Canvas(tempBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap = tempBitmap;
            }

            GlHelper.createTextureFromBitmap(gl, textureId, bitmap, smoothFilter, false);
            if (tempBitmap != null)
                tempBitmap.recycle();
        }
        //------------------------------------------------------------------------------------------------------------------
        public void invalidate()
        {
            // Forgets the texture name without deleting it, so isLoaded turns false and release
            // does nothing.
            textureId[0] = 0;
        }
        //------------------------------------------------------------------------------------------------------------------
        public void draw(GL10 gl, float srcX, float srcY, float w, float h, boolean tinting, int color)
        {
            // With tinting off the call sends opaque white and texels draw unchanged; with tinting
            // on, color tints them through MODULATE.
            setRenderState(gl, true, false, tinting ? color : -1);
            // Scratch arrays for one quad, created once per instance and shared with drawRegion.
            if (vertexBuffer == null)
            {
                // triangle strip-friendly ordering
                vertexData = new float[4 * 2];
                texCoordData = new float[4 * 2];
                vertexBuffer = GlHelper.allocateFloatBuffer(vertexData.length);
                texCoordBuffer = GlHelper.allocateFloatBuffer(texCoordData.length);
            }

            float dstW = w;
            float dstH = h;

            float dX1 = srcX;
            float dX2 = srcX + dstW;
            float dY1 = srcY;
            float dY2 = srcY + dstH;

            // the image occupies the top-left part of the texture
            float tX1 = 0.0f;
            // Example: a 300 x 200 image in a 512 x 256 texture gives u up to 300/512, about
            // 0.586, and v up to 200/256 = 0.78125.
            float tX2 = (float)this.width / textureWidth;
            float tY1 = 0.0f;
            float tY2 = (float)this.height / textureHeight;

            // Strip order top-left, top-right, bottom-left, bottom-right, as in fillRect.
            vertexData[0] = dX1;
            vertexData[1] = dY1;
            vertexData[2] = dX2;
            vertexData[3] = dY1;
            vertexData[4] = dX1;
            vertexData[5] = dY2;
            vertexData[6] = dX2;
            vertexData[7] = dY2;

            texCoordData[0] = tX1;
            texCoordData[1] = tY1;
            texCoordData[2] = tX2;
            texCoordData[3] = tY1;
            texCoordData[4] = tX1;
            texCoordData[5] = tY2;
            texCoordData[6] = tX2;
            texCoordData[7] = tY2;

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            vertexBuffer.put(vertexData);
            vertexBuffer.position(0);
            texCoordBuffer.put(texCoordData);
            texCoordBuffer.position(0);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void drawRect(GL10 gl, RectF dstRect)
        {
            // Untinted draw of the whole image stretched over dstRect.
            draw(gl, dstRect.left, dstRect.top, dstRect.right - dstRect.left, dstRect.bottom - dstRect.top, false, 0);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void drawRectTinted(GL10 gl, RectF dstRect, int color)
        {
            draw(gl, dstRect.left, dstRect.top, dstRect.right - dstRect.left, dstRect.bottom - dstRect.top, true, color);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void drawRegion(GL10 gl, float srcX, float srcY, float w, float h, float texX, float texY, float texW, float texH, boolean tinting, int color)
        {
            setRenderState(gl, true, false, tinting ? color : -1);
            if (vertexBuffer == null)
            {
                // triangle strip-friendly ordering
                vertexData = new float[4 * 2];
                texCoordData = new float[4 * 2];
                vertexBuffer = GlHelper.allocateFloatBuffer(vertexData.length);
                texCoordBuffer = GlHelper.allocateFloatBuffer(texCoordData.length);
            }

            float dstW = w;
            float dstH = h;

            float dX1 = srcX;
            float dX2 = srcX + dstW;
            float dY1 = srcY;
            float dY2 = srcY + dstH;

            // texture coordinates are given relative to the image, not the padded texture
            float tX1, tX2, tY1, tY2;
            // texX, texY, texW and texH are fractions of the image rather than the texture, and
            // texW/texH are the far edges rather than sizes: texX 0.5 with texW 1 selects the
            // right half.
            float dX = (float)this.width / textureWidth;
            float dY = (float)this.height / textureHeight;

            tX1 = dX * texX;  tY1 = dY * texY;
            tX2 = dX * texW;  tY2 = dY * texH;

            vertexData[0] = dX1;
            vertexData[1] = dY1;
            vertexData[2] = dX2;
            vertexData[3] = dY1;
            vertexData[4] = dX1;
            vertexData[5] = dY2;
            vertexData[6] = dX2;
            vertexData[7] = dY2;

            texCoordData[0] = tX1;
            texCoordData[1] = tY1;
            texCoordData[2] = tX2;
            texCoordData[3] = tY1;
            texCoordData[4] = tX1;
            texCoordData[5] = tY2;
            texCoordData[6] = tX2;
            texCoordData[7] = tY2;

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            vertexBuffer.put(vertexData);
            vertexBuffer.position(0);
            texCoordBuffer.put(texCoordData);
            texCoordBuffer.position(0);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        }
        //------------------------------------------------------------------------------------------------------------------

        public int getHeight() { return height; }
        public int getWidth()  { return width; }

        /**
         * True between a load and a release or invalidate.
         */
        public boolean isLoaded() { return textureId[0] != 0; }

        public void release(GL10 gl)
        {
            if (textureId[0] != 0)
            {
                gl.glDeleteTextures(1, textureId, 0);
                textureId[0] = 0;
            }
        }

        /**
         * Overwrites texels from the texture's top-left corner with the sub-image, leaving the
         * rest as they were; does nothing when no texture is loaded.
         */
        public void updateSubImage(GL10 gl, Bitmap subImage)
        {
            if (!isLoaded())
                return;

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, subImage);
        }

        //------------------------------------------------------------------------------------------------------------------
        private FloatBuffer vertexBuffer, texCoordBuffer;
        private float[] vertexData, texCoordData;
        private int[] textureId = new int[1];
        private int width, height, textureWidth, textureHeight;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static class ScaledTexture
    {
        //------------------------------------------------------------------------------------------------------------------
        public void loadFromResource(GL10 gl, Context context, int resourceId, boolean freePrevious)
        {
            // A resource that fails to decode is ignored, and the current texture is left as it
            // was.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (bitmap == null)
                return;

            loadFromBitmap(gl, bitmap, freePrevious);
            bitmap.recycle();
        }
        //------------------------------------------------------------------------------------------------------------------
        public void loadFromBitmap(GL10 gl, Bitmap bitmap, boolean freePrevious)
        {
            // freePrevious decides whether the old texture is deleted. When it is false, the new
            // name replaces the old one in textureId without the old one being deleted.
            if (freePrevious)
                release(gl);

            if (bitmap == null)
                return;

            // texture coordinates are computed from the original image size
            texWidth = bitmap.getWidth();
            texHeight = bitmap.getHeight();

            boolean repeat = true;
            boolean smoothFilter = true;

            // Repeating textures with aggressive reduction, so the image may shrink: without NPOT,
            // 300 wide becomes 256 and 400 becomes 512.
            int scaledWidth = GlHelper.adjustTextureSize(texWidth, repeat, true);
            int scaledHeight = GlHelper.adjustTextureSize(texHeight, repeat, true);

            Bitmap scaledBitmap = null;
            if (scaledWidth != texWidth || scaledHeight != texHeight)
            {
                // Filtered scaling into a copy, which is recycled after upload. texWidth/texHeight
                // keep the original size, so drawRegion measures in source-image pixels whatever
                // size was uploaded.
                bitmap = scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            }

            GlHelper.createTextureFromBitmap(gl, textureId, bitmap, smoothFilter, repeat);
            if (scaledBitmap != null)
                scaledBitmap.recycle();
        }
        //------------------------------------------------------------------------------------------------------------------
        public void drawRegion(GL10 gl, float posX, float posY, float width, float height, float scale, boolean colored, int color, float texX, float texY)
        {
            // Nothing is drawn until a texture has been loaded.
            if (textureId[0] == 0)
                return;

            setRenderState(gl, true, false, colored ? color : -1);
            if (vertexBuffer == null)
            {
                // triangle strip-friendly ordering
                vertexData = new float[4 * 2];
                texCoordData = new float[4 * 2];
                vertexBuffer = GlHelper.allocateFloatBuffer(vertexData.length);
                texCoordBuffer = GlHelper.allocateFloatBuffer(texCoordData.length);
            }

            float px1 = posX;
            float px2 = posX + width;
            float py1 = posY;
            float py2 = posY + height;

            // The region's size in source pixels is divided by the image size and by scale, and
            // the result can go past 1 because the texture repeats. Example: a 128-wide image
            // drawn 256 wide from texX 0 gives u 0..2 (two tiles) at scale 1, and 0..1 (one tile
            // at double size) at scale 2.
            float tX1 = (texX / texWidth) / scale;
            float tX2 = tX1 + (width / texWidth) / scale;
            float tY1 = (texY / texHeight) / scale;
            float tY2 = tY1 + (height / texHeight) / scale;

            vertexData[0] = px1;
            vertexData[1] = py1;
            vertexData[2] = px2;
            vertexData[3] = py1;
            vertexData[4] = px1;
            vertexData[5] = py2;
            vertexData[6] = px2;
            vertexData[7] = py2;

            texCoordData[0] = tX1;
            texCoordData[1] = tY1;
            texCoordData[2] = tX2;
            texCoordData[3] = tY1;
            texCoordData[4] = tX1;
            texCoordData[5] = tY2;
            texCoordData[6] = tX2;
            texCoordData[7] = tY2;

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            vertexBuffer.put(vertexData);
            vertexBuffer.position(0);
            texCoordBuffer.put(texCoordData);
            texCoordBuffer.position(0);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void drawRegionRect(GL10 gl, RectF rect, float scale, boolean colored, int color, float texX, float texY)
        {
            // Draws the region covering rect with the same scale and offset rules.
            drawRegion(gl, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, scale, colored, color, texX, texY);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void release(GL10 gl)
        {
            if (textureId[0] != 0)
            {
                gl.glDeleteTextures(1, textureId, 0);
                textureId[0] = 0;
            }
        }
        //------------------------------------------------------------------------------------------------------------------
        private FloatBuffer vertexBuffer, texCoordBuffer;
        private float[] vertexData, texCoordData;
        private int[] textureId = new int[1];
        private int texWidth, texHeight;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static class IndexedBatch
    {
        /**
         * Queues one anti-aliased line with drawLine's band geometry and colors, eight vertices
         * per line; flush draws it later with the shared index list. A width of zero or less adds
         * nothing.
         */
        public void addPill(GL10 gl, float sx, float sy, float ex, float ey, float w, int color)
        {
            if (w <= 0)
                return;

            int alpha = color >>> 24;

            int intW = (int)w;
            float left22 = w - intW;

            // empirical inner (wAdjust) and outer (wAdjust2) edge widths for anti-aliasing
            float wAdjust = 0.05f;
            float wAdjust2;
            // The width table and slope handling below match drawLine step for step, so batched
            // and single lines look the same only while both stay in step.
            if (w < 1) { wAdjust2 = .48f + .32f * left22; alpha *= left22; }
            else
            if (w < 2) { wAdjust += .33f * left22; wAdjust2 = .768f + .312f * left22; }
            else
            if (w < 3) { wAdjust = .38f + .58f * left22; wAdjust2 = 1.08f; }
            else
            if (w < 4) { wAdjust = .96f + .48f * left22; wAdjust2 = 1.08f; }
            else
            if (w < 5) { wAdjust = 1.44f + .46f * left22; wAdjust2 = 1.08f; }
            else
            if (w < 6) { wAdjust = 1.9f + .6f * left22; wAdjust2 = 1.08f; }
            else
            { wAdjust = 2.5f + .5f * (w - 6); wAdjust2 = 1.08f; }

            float offsetX = 0f;
            float offsetY, wAdjustY, wAdjust2Y;

            float dx = ex - sx;
            float dy = ey - sy;

            if (Math.abs(dx) < .01f)
            {
                // vertical
                offsetY = 0f;
                wAdjustY = 0f;
                wAdjust2Y = 0f;
                if (w <= 1)
                {
                    wAdjust = .5f;
                    wAdjust2 = 0f;
                }
            }
            else
            if (!(Math.abs(dy) < .01f))
            {
                if (w < 3)
                {
                    // near horizontal or vertical
                    // apply adjustments only to one dimension for heavier anti-aliasing
                    double slope = dy / dx;
                    if (slope > 2.4142f || slope <= -2.4142f)
                    {
                        wAdjustY = .1f * wAdjust;
                        wAdjust2Y = .6f * wAdjust2;
                    }
                    else
                    if (slope > .4142f)
                    {
                        wAdjust2Y = wAdjust2 * .7071f;
                        wAdjust2 = -.7071f * wAdjust2;
                        wAdjustY = wAdjust * .7071f;
                        wAdjust *= -.7071f;
                    }
                    else
                    if (slope > -.4142f)
                    {
                        wAdjustY = wAdjust;
                        wAdjust = .1f * wAdjust;
                        wAdjust2Y = wAdjust2;
                        wAdjust2 = .6f * wAdjust2;
                    }
                    else
                    {
                        wAdjust *= .7071f;
                        wAdjust2 *= .7071f;
                        wAdjustY = wAdjust;
                        wAdjust2Y = wAdjust2;
                    }
                    offsetY = 0f;
                }
                else
                {
                    // arbitrary slope: project the widths onto the line's normal
                    float ny = sy - ey;
                    double length = Math.sqrt(ny * ny + dx * dx);
                    offsetY = (float)(ny / length);
                    float nx = (float)(dx / length);
                    wAdjustY = wAdjust * nx;
                    wAdjust2Y = nx * wAdjust2;
                    offsetX = -nx;
                    wAdjust *= offsetY;
                    wAdjust2 *= offsetY;
                }
            }
            else
            {
                // horizontal
                if (w <= 1)
                {
                    offsetY = 0f;
                    wAdjustY = .5f;
                    wAdjust = 0f;
                    wAdjust2Y = 0f;
                }
                else
                {
                    wAdjustY = wAdjust;
                    wAdjust2Y = wAdjust2;
                    offsetY = 0f;
                    wAdjust = 0f;
                }
                wAdjust2 = 0f;
            }

            // As in drawLine, wide sloped lines end half a unit inside their endpoints.
            float halfOffsetX = offsetX * .5f;
            float halfOffsetY = .5f * offsetY;
            sx += halfOffsetX; sy += halfOffsetY;
            ex -= halfOffsetX; ey -= halfOffsetY;

            if (vertexBuffer == null)
            {
                // Created on the first line: vertex and color arrays for MAX_QUADS lines, plus an
                // index buffer that is filled once here, rewound, and never written again.
                vertexBuffer = GlHelper.allocateFloatBuffer((vertexData = new float[MAX_QUADS * 8 * 2]).length);
                colorBuffer = GlHelper.allocateIntBuffer((colorData = new int[MAX_QUADS * 8]).length);

                short[] indexData = new short[MAX_QUADS * 18];
                // Six triangles per line, two per band: (s, s+1, s+2) and (s+1, s+3, s+2) cover
                // the minus-side edge band, the next two the core, and the last two the plus-side
                // edge. 512 lines use vertex numbers up to 4095, well inside the short range.
                for (int i = 0, ii = 0, s = 0; i < MAX_QUADS; ++i, s += 8)
                {
                    // adjacent triangles: 18 indices (6 triangles) per 8 vertices
                    indexData[ii++] = (short) s; indexData[ii++] = (short) (s + 1);     indexData[ii++] = (short) (s + 2);
                    indexData[ii++] = (short) (s + 1); indexData[ii++] = (short) (s + 3); indexData[ii++] = (short) (s + 2);

                    indexData[ii++] = (short) (s + 2); indexData[ii++] = (short) (s + 3); indexData[ii++] = (short) (s + 4);
                    indexData[ii++] = (short) (s + 3); indexData[ii++] = (short) (s + 5); indexData[ii++] = (short) (s + 4);

                    indexData[ii++] = (short) (s + 4); indexData[ii++] = (short) (s + 5); indexData[ii++] = (short) (s + 6);
                    indexData[ii++] = (short) (s + 5); indexData[ii++] = (short) (s + 7); indexData[ii++] = (short) (s + 6);
                }

                indexBuffer = GlHelper.allocateShortBuffer(indexData.length);
                indexBuffer.put(indexData);
                indexBuffer.position(0);
            }


            // Sixteen floats per line at slot count, in drawLine's strip order so the index
            // pattern fits.
            int iv = count * 16;
            vertexData[iv] = sx - wAdjust - wAdjust2 - offsetX;
            vertexData[iv + 1] = sy - wAdjustY - wAdjust2Y - offsetY;
            vertexData[iv + 2] = ex - wAdjust - wAdjust2 + offsetX;
            vertexData[iv + 3] = ey - wAdjustY - wAdjust2Y + offsetY;
            vertexData[iv + 4] = sx - wAdjust - offsetX;
            vertexData[iv + 5] = sy - wAdjustY - offsetY;
            vertexData[iv + 6] = ex - wAdjust + offsetX;
            vertexData[iv + 7] = ey - wAdjustY + offsetY;
            vertexData[iv + 8] = sx + wAdjust - offsetX;
            vertexData[iv + 9] = sy + wAdjustY - offsetY;
            vertexData[iv + 10] = ex + wAdjust + offsetX;
            vertexData[iv + 11] = ey + wAdjustY + offsetY;
            vertexData[iv + 12] = sx + wAdjust + wAdjust2 - offsetX;
            vertexData[iv + 13] = sy + wAdjustY + wAdjust2Y - offsetY;
            vertexData[iv + 14] = ex + wAdjust + wAdjust2 + offsetX;
            vertexData[iv + 15] = ey + wAdjustY + wAdjust2Y + offsetY;

            color &= 0xffffff;
            int colorStart = combineAlpha(color, alpha);
            int colorEnd = shiftColorLeft(color);
            // Eight colors per line: outer vertices transparent, core vertices opaque.
            int iv2 = count * 8;
            colorData[7 + iv2] = colorEnd; colorData[6 + iv2] = colorEnd;
            colorData[1 + iv2] = colorEnd; colorData[iv2] = colorEnd;

            colorData[5 + iv2] = colorStart; colorData[4 + iv2] = colorStart;
            colorData[3 + iv2] = colorStart; colorData[2 + iv2] = colorStart;

            // A full batch draws at once; otherwise lines wait for flush.
            ++count;
            if (count >= MAX_QUADS)
                flush(gl);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void reset2() { count = 0; }
        //------------------------------------------------------------------------------------------------------------------
        public void flush(GL10 gl)
        {
            // An empty batch draws nothing and touches no GL state.
            if (count == 0)
                return;

            // Color array on and texturing off; the 0 flat color is ignored while the array is on.
            GlHelper.setRenderState(gl, false, true, 0);
            vertexBuffer.put(vertexData, 0, count * 16);
            vertexBuffer.position(0);
            colorBuffer.put(colorData, 0, count * 8);
            colorBuffer.position(0);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);

            // Reads count * 18 indices from the fixed buffer; its position stays 0 because it is
            // never written again.
            gl.glDrawElements(GL10.GL_TRIANGLES, count * 18, GL10.GL_UNSIGNED_SHORT, indexBuffer);
            count = 0;
        }
        //------------------------------------------------------------------------------------------------------------------
        private ShortBuffer indexBuffer;
        private FloatBuffer vertexBuffer;
        private IntBuffer colorBuffer;
        private float[] vertexData;
        private int[] colorData;
        private int count;

        /**
         * 512 lines, i.e. 4096 vertices per draw call.
         */
        private static final int MAX_QUADS = 512;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static class ColorQuadBatch
    {
        /**
         * With colored set, each rectangle has its own color; otherwise every rectangle uses
         * color, sent as one flat glColor at flush. Pending rectangles are discarded.
         */
        public void begin(boolean colored, int color)
        {
            this.colored = colored;
            this.color = color;
            count = 0;
        }
        //------------------------------------------------------------------------------------------------------------------
        public void addRect(GL10 gl, float x1, float y1, float w, float h, int icolor)
        {
            if (vertexBuffer == null)
                vertexBuffer = GlHelper.allocateFloatBuffer((vertexData = new float[MAX_QUADS * 12]).length);

            // The far corner comes from the width and height; negative sizes simply put it on the
            // other side.
            float x2 = x1 + w;
            float y2 = y1 + h;

            // 2 triangles per quad
            int iv = count * 12;
            vertexData[iv++] = x1;  vertexData[iv++] = y1;
            vertexData[iv++] = x2;  vertexData[iv++] = y1;
            vertexData[iv++] = x1;  vertexData[iv++] = y2;

            vertexData[iv++] = x2;  vertexData[iv++] = y1;
            vertexData[iv++] = x1;  vertexData[iv++] = y2;
            vertexData[iv++] = x2;  vertexData[iv++] = y2;

            if (colored)
            {
                if (colorBuffer == null)
                    colorBuffer = GlHelper.allocateIntBuffer((colorData = new int[MAX_QUADS * 6]).length);
                icolor = GlHelper.rotateColorBits(icolor);
                for (int i = count * 6, to = i + 6; i < to; ++i)
                    colorData[i] = icolor;
            }

            ++count;
            if (count >= MAX_QUADS)
                flush(gl);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void addRectF(GL10 gl, RectF rect, int icolor)
        {
            addRect(gl, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, icolor);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void flush(GL10 gl)
        {
            if (count == 0)
                return;

            // A flat color when uncolored, the per-vertex color array otherwise.
            GlHelper.setRenderState(gl, false, colored, colored ? 0 : color);
            vertexBuffer.put(vertexData, 0, count * 12);
            vertexBuffer.position(0);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

            if (colored)
            {
                colorBuffer.put(colorData, 0, count * 6);
                colorBuffer.position(0);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
            }
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count * 6);
            count = 0;
        }

        private FloatBuffer vertexBuffer;
        private IntBuffer colorBuffer;
        private float[] vertexData;
        private int[] colorData;
        private boolean colored;
        private int color;
        private int count;

        /**
         * 1024 rectangles, i.e. 6144 vertices per draw call.
         */
        private static final int MAX_QUADS = 1024;
    }
    //------------------------------------------------------------------------------------------------------------------
    public static int shiftColorLeft(int color) { return color << 8; }
    /**
     * Moves alpha from the top byte to the bottom, 0xAARRGGBB -> 0xRRGGBBAA: for example
     * 0x80FF0000 -> 0xFF000080.
     */
    public static int rotateColorBits(int color) { return (color >>> 24) | (color << 8); }
    /**
     * Floats in native byte order, as GL reads vertex and texture coordinate data.
     */
    public static FloatBuffer allocateFloatBuffer(int capacity) { return ByteBuffer.allocateDirect(4 * capacity).order(nativeOrder).asFloatBuffer(); }
    /**
     * Big-endian, so that each 0xRRGGBBAA int is stored as the bytes R, G, B, A that a
     * GL_UNSIGNED_BYTE color array expects.
     */
    public static IntBuffer allocateIntBuffer(int capacity) { return ByteBuffer.allocateDirect(4 * capacity).order(ByteOrder.BIG_ENDIAN).asIntBuffer(); }

    /**
     * Cached GL state for setRenderState and device capabilities from initCapabilities, shared by
     * every caller.
     */
    private static boolean initialized, textureEnabled, colorArrayEnabled, supportsNpot, supportsNpotLimited;
    private static int maxTextureSize, currentColor;
    /**
     * Scratch storage for drawLine: eight vertices and eight colors.
     */
    private static FloatBuffer vertexBuffer;
    private static IntBuffer colorBuffer;
    private static float[] vertexData;
    private static int[] colorData;


    /**
     * Shared by fillRect, fillRectGradient and drawTriangle.
     */
    private static FloatBuffer rectVertexBuffer;
    private static IntBuffer rectColorBuffer;
    private static float[] rectVertexData;
    private static int[] rectColorData;

    /**
     * Fan storage for drawCircle.
     */
    private static FloatBuffer circleVertexBuffer;
    private static float[] circleVertexData;

    /**
     * Ring storage for drawRoundRectGlow, 358 vertices.
     */
    private static FloatBuffer roundRectVertexBuffer;
    private static IntBuffer roundRectColorBuffer;
    private static float[] roundRectVertexData;
    private static int[] roundRectColorData;

    /**
     * Ring storage for drawProgressRoundRect, 378 vertices.
     */
    private static FloatBuffer ringVertexBuffer;
    private static IntBuffer ringColorBuffer;
    private static float[] ringVertexData;
    private static int[] ringColorData;

    /**
     * Strip storage for strokeRoundRect, 36 vertices.
     */
    private static FloatBuffer outlineVertexBuffer;
    private static float[] outlineVertexData;

    /**
     * Pair storage for strokeGradientRoundRect, up to 38 vertices.
     */
    private static FloatBuffer arcVertexBuffer;
    private static IntBuffer arcColorBuffer;
    private static float[] arcVertexData;
    private static int[] arcColorData;
    
    /**
     * Read once and used by the float and short buffers.
     */
    private static ByteOrder nativeOrder = ByteOrder.nativeOrder();
    //------------------------------------------------------------------------------------------------------------------
    public static class DigitFont
    {
        /**
         * Opens batched drawing by setting colored, so drawNumberScaled queues glyphs with
         * per-vertex colors until end. In non-batched mode this does nothing, and each number is
         * drawn by itself.
         */
        public void begin()
        {
            if (!usingBatch)
                return;

            this.colored = true;
            this.bound = false;
            vertexCount = 0;
        }
        //------------------------------------------------------------------------------------------------------------------
        public void build(GL10 gl, float size, Typeface typeface, boolean batched, boolean pixelSnap)
        {
            // Rasterizes the ten digits into a one-row alpha atlas and uploads it, deleting any
            // previous atlas first.
            this.pixelSnap = pixelSnap;
            // the batch mode is fixed once the buffers exist
            if (this.vertexData == null)
                this.usingBatch = batched;

            // fontSizeOrig keeps the requested size for default drawing, while rasterization stops
            // at 240; larger sizes are drawn scaled up from the 240 atlas.
            this.fontSizeOrig = size;
            if (size > 240f)
                size = 240f;

            releaseTexture(gl);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTypeface(typeface);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setSubpixelText(true);
            paint.setTextSize(size);
            paint.setColor(0xffffffff);

            // These Path and bounds objects are static: created once and shared by every
            // DigitFont.
            if (glyphPaths == null)
            {
                glyphPaths = new Path[10];
                glyphBounds = new RectF[10];
                for (int i = 0; i < 10; ++i)
                {
                    glyphPaths[i] = new Path();
                    glyphBounds[i] = new RectF();
                }
            }

            maxGlyphWidth = 0;
            // x is the next free atlas column. Glyphs start at 1, with one empty column between
            // neighbours.
            int x = 1;
            float minY = 0f, maxY = 0f;
            for (int i = 0; i < 10; ++i)
            {
                Path path = glyphPaths[i];
                RectF boundses = glyphBounds[i];
                // Outline of digit i placed on the baseline at y 0, so bounds.top is negative for
                // parts above the baseline.
                paint.getTextPath(String.valueOf(i), 0, 1, 0f, 0f, path);
                path.close();
                path.computeBounds(boundses, true);
                
                // minY/maxY cover all ten digits together, so one cell height fits every glyph.
                if (minY > boundses.top) minY = boundses.top;
                if (maxY < boundses.bottom) maxY = boundses.bottom;
                
                // Rounds the width up unless the fraction is below .05: 12.3 becomes 13, 12.04
                // stays 12.
                glyphWidths[i] = (int)(boundses.right - boundses.left + .95f);
                glyphOffsets[i] = x;
                
                if (maxGlyphWidth < glyphWidths[i]) maxGlyphWidth = glyphWidths[i];

                x += 1 + glyphWidths[i];
            }

            // Cell height has a pixel of padding top and bottom, and baseY puts the highest glyph
            // part near row 1. Example: minY -34.6 and maxY 0.4 give letterHeight 37 and baseY 36.
            letterHeight = (int)(maxY - minY + .95f) + 2;
            int baseY = (int)(-minY + .5f) + 1;

            // Example: built at 32 with letterHeight 37, this is 37 / 32.
            fontSize = letterHeight / size;

            // Atlas width covers all glyphs and gaps; both sizes are adjusted like any clamped
            // texture.
            textureWidth = GlHelper.adjustTextureSize(x, false, false);
            textureHeight = GlHelper.adjustTextureSize(letterHeight, false, false);

            Bitmap bmp = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            for (int i = 0; i < 10; ++i)
            {
                canvas.save();
                // Shifts each glyph so its left bound lands on its offset column and its baseline
                // on baseY.
                canvas.translate(glyphOffsets[i] - glyphBounds[i].left, baseY);
                canvas.drawPath(glyphPaths[i], paint);

                canvas.restore();
                // The outlines are cleared once drawn; only widths, offsets and bounds stay.
                glyphPaths[i].reset();
            }

            int[] tempData = new int[textureWidth * textureHeight];
            // One ARGB int per texel, in rows textureWidth long.
            bmp.getPixels(tempData, 0, textureWidth, 0, 0, textureWidth, textureHeight);
            
            // white texels, alpha taken from the rendered glyphs
            byte[] texData = new byte[textureWidth * textureHeight * 4];
            for (int i = 0, i2 = 0; i < texData.length; i += 4)
            {
                texData[i] = (byte)255;
                texData[i + 1] = (byte)255;
                texData[i + 2] = (byte)255;
                // The top byte of each ARGB pixel is its alpha. The shift is signed, but the byte
                // cast keeps only the low eight bits, so the stored value is unchanged.
                texData[i + 3] = (byte)(tempData[i2++] >> 24);
            }
            // Smooth filtering is used only without pixel snapping. With snapping the atlas starts
            // out NEAREST, which matches linearFilter = false below.
            GlHelper.createTexture(gl, textureId, textureWidth, textureHeight, texData, !pixelSnap, false);
            this.linearFilter = false;
            bmp.recycle();
        }
        //------------------------------------------------------------------------------------------------------------------
        public void invalidateTexture()
        {
            textureId[0] = 0;
        }
        //------------------------------------------------------------------------------------------------------------------
        public void drawNumber(GL10 gl, int value, float posX, float posY, int alignX, int alignY, int icolor)
        {
            // Draws at the size given to build, without padding.
            drawNumberScaled(gl, value, posX, posY, alignX, alignY, icolor, fontSizeOrig, false);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void drawNumberScaled(GL10 gl, int value, float posX, float posY, int alignX, int alignY, int icolor, float fontSizeScaledTotal, boolean padTwoDigits)
        {
            // Negative values are drawn as 0.
            if (value < 0) value = 0;

            // scale maps atlas pixels to output units: built at 48 and drawn at 24 gives 0.5;
            // built at 300 (rasterized at 240) and drawn at 300 gives 1.25. gap is spacing (0.1)
            // times the scaled width of digit 0.
            float height = fontSize * fontSizeScaledTotal;
            float scale = height / letterHeight;
            float gap = glyphWidths[0] * scale * spacing;
            // Sizes above the raster cap are upscaled; flush then switches a snapped atlas to
            // LINEAR.
            fontLarge = fontSizeScaledTotal > 240f;

            // total width and digit count
            int rest = value;
            float totalWidth = 0f;
            int len = 1;
            int divisor = 1;
            // The first pass counts digits and total width from the least significant end and
            // leaves divisor at 10^(len - 1). Example 507: len 3, divisor 100, width w5 + w0 + w7
            // plus 2 gaps.
            while (true)
            {
                totalWidth += (padTwoDigits ? maxGlyphWidth : glyphWidths[rest % 10]) * scale;
                rest /= 10;
                if (rest == 0)
                    break;
                totalWidth += gap;
                ++len;
                divisor *= 10;
            }

            // alignX: 0 centered, 1 right aligned, otherwise left aligned
            if (alignX == 0)
            {
                totalWidth /= 2f;
                posX -= totalWidth;
            }
            else
            if (alignX == 1)
                posX -= totalWidth;

            // alignY: 0 centered, 1 bottom aligned, otherwise top aligned
            if (alignY == 0)
                posY -= height / 2f;
            else
            if (alignY == 1)
                posY -= height;

            // Sized for MAX_GLYPHS glyphs in batch mode, or ten otherwise; ten is enough because a
            // non-negative int has at most ten digits.
            if (vertexBuffer == null)
            {
                int size = (usingBatch ? MAX_GLYPHS : 10) * 12;
                vertexData = new float[size];
                texCoordData = new float[size];
                vertexBuffer = GlHelper.allocateFloatBuffer(vertexData.length);
                texCoordBuffer = GlHelper.allocateFloatBuffer(texCoordData.length);
            }

            // Color storage exists only once a batched begin has set colored.
            if (colored && colorBuffer == null)
                colorBuffer = GlHelper.allocateIntBuffer((colorData = new int[(usingBatch ? MAX_GLYPHS : 10) * 6]).length);

            // Outside a batch, each call starts a fresh queue, rebinds the atlas at flush and
            // draws at the end with icolor as the flat color.
            boolean usingColors = colored;
            if (!usingColors)
            {
                this.vertexCount = 0;
                bound = false;
            }

            int color = usingColors ? GlHelper.rotateColorBits(icolor) : 0;
            float textureScalingFactorX = 1f / textureWidth;
            // v runs from 0 to the cell's share of the atlas height.
            float textureScalingFactorY = (float)letterHeight / textureHeight;

            for (int i = 0; i < len; ++i)
            {
                // Digits come out most significant first: 507 / 100 % 10 = 5, then 0, then 7.
                int digit = value / divisor % 10;
                divisor /= 10;

                float glyphWidth = glyphWidths[digit];
                float width = glyphWidth * scale;
                // With padding, every digit advances by the widest glyph and is centered in that
                // cell.
                float advance = padTwoDigits ? maxGlyphWidth * scale : width;

                // fixed-width digits are centered in their cell
                float pX1 = padTwoDigits ? posX + (advance - width) * .5f : posX;
                float pY1;
                if (pixelSnap)
                {
                    // Snapping rounds the top-left corner by adding .5 and truncating; width and
                    // height stay fractional.
                    pY1 = (int)(posY + .5f);
                    pX1 = (int)(pX1 + .5f);
                }
                else
                    pY1 = posY;

                float pX2 = pX1 + width;
                float pY2 = pY1 + height;

                // u spans the glyph's columns in the atlas, from offset / textureWidth to (offset
                // + width) / textureWidth.
                float tX1 = glyphOffsets[digit] * textureScalingFactorX;
                float tX2 = glyphWidth * textureScalingFactorX + tX1;

                // vertexCount counts glyphs, not vertices: each glyph takes twelve floats and six
                // colors.
                int s = this.vertexCount;
                int ix = s * 12;
                vertexData[ix++] = pX1;      vertexData[ix++] = pY1;
                vertexData[ix++] = pX2;      vertexData[ix++] = pY1;
                vertexData[ix++] = pX1;      vertexData[ix++] = pY2;

                vertexData[ix++] = pX2;      vertexData[ix++] = pY1;
                vertexData[ix++] = pX1;      vertexData[ix++] = pY2;
                vertexData[ix++] = pX2;      vertexData[ix++] = pY2;

                ix = s * 12;
                texCoordData[ix++] = tX1;  texCoordData[ix++] = 0f;
                texCoordData[ix++] = tX2;  texCoordData[ix++] = 0f;
                texCoordData[ix++] = tX1;  texCoordData[ix++] = textureScalingFactorY;

                texCoordData[ix++] = tX2;  texCoordData[ix++] = 0f;
                texCoordData[ix++] = tX1;  texCoordData[ix++] = textureScalingFactorY;
                texCoordData[ix++] = tX2;  texCoordData[ix++] = textureScalingFactorY;

                if (this.colored)
                    for (int j = s * 6, to = j + 6; j < to; ++j)
                        colorData[j] = color;

                posX += advance + gap;

                // A full queue is drawn straight away with color 0, which is ignored while colors
                // come from the array.
                if (++this.vertexCount >= MAX_GLYPHS)
                    flush(gl, 0);
            }

            // Non-batched numbers are drawn here with icolor as the flat tint.
            if (!this.colored)
                flush(gl, icolor);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void drawNumberWithFlag(GL10 gl, int value, float x, float y, int alignX, int alignY, int color, boolean padTwoDigits)
        {
            drawNumberScaled(gl, value, x, y, alignX, alignY, color, fontSizeOrig, padTwoDigits);
        }
        //------------------------------------------------------------------------------------------------------------------
        public void end(GL10 gl)
        {
            // Draws the queued glyphs and leaves batch mode until the next begin.
            if (usingBatch && colored)
            {
                flush(gl, 0);
                colored = false;
            }
        }
        //------------------------------------------------------------------------------------------------------------------
        public float measureNumber(int value, boolean padTwoDigits)
        {
            // Width that drawNumber would produce at the build size, using the same scale, gap and
            // padding rules; alignment does not apply.
            float ssm = this.fontSizeOrig;
            if (value < 0) value = 0;

            float scale = ssm * fontSize / letterHeight;
            float gap = glyphWidths[0] * scale * spacing;

            float result = 0.0f;
            while (true)
            {
                result += (padTwoDigits ? maxGlyphWidth : glyphWidths[value % 10]) * scale;
                value /= 10;
                if (value == 0)
                    return result;
                result += gap;
            }
        }

        public void releaseTexture(GL10 gl)
        {
            if (textureId[0] != 0)
            {
                gl.glDeleteTextures(1, textureId, 0);
                textureId[0] = 0;
            }
        }
        //------------------------------------------------------------------------------------------------------------------
        private void flush(GL10 gl, int color)
        {
            if (vertexCount == 0)
                return;

            // Binding happens once per begin in batch mode, and on every number otherwise. The
            // filter switch applies only to snapped atlases: LINEAR above 240, NEAREST otherwise.
            if (!bound)
            {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
                bound = true;

                if (pixelSnap && linearFilter != fontLarge)
                {
                    linearFilter = fontLarge;
                    setTextureFilter(gl, linearFilter);
                }
            }

            // The flat color is used only when colored is false.
            setRenderState(gl, true, colored, color);
            vertexBuffer.put(vertexData, 0, vertexCount * 6 * 2);
            vertexBuffer.position(0);
            texCoordBuffer.put(texCoordData, 0, vertexCount * 6 * 2);
            texCoordBuffer.position(0);

            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

            if (colored)
            {
                colorBuffer.put(colorData, 0, vertexCount * 6);
                colorBuffer.position(0);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
            }

            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount * 6);
            this.vertexCount = 0;
        }
        //------------------------------------------------------------------------------------------------------------------
        private float[] vertexData, texCoordData;
        private FloatBuffer vertexBuffer, texCoordBuffer;
        private float fontSizeOrig;
        private float fontSize;    // glyph cell height per unit of font size
        /**
         * Gap between digits as a fraction of the width of digit 0.
         */
        private float spacing = 0.1f;
        private int[] textureId = new int[1];
        private int[] glyphWidths = new int[10], glyphOffsets = new int[10];
        /**
         * Atlas cell height in pixels, padding included.
         */
        private int letterHeight;
        private int maxGlyphWidth;
        private int[] colorData;
        private IntBuffer colorBuffer;

        private int textureWidth, textureHeight;
        /**
         * Glyphs queued since the last flush.
         */
        private int vertexCount;

        private boolean pixelSnap;    // glyph quads are snapped to whole pixels and the atlas uses NEAREST filtering (LINEAR above 240 px)
        private boolean linearFilter, fontLarge; // current filter of the atlas and the filter wanted for the current size
        /**
         * colored marks an open batch, usingBatch is fixed by the first build after which buffers
         * exist, and bound records whether the atlas has been bound since the last begin or
         * number.
         */
        private boolean colored, usingBatch, bound;

        private static final int MAX_GLYPHS = 512;
        /**
         * Shared by every instance, so two builds must not run at the same time.
         */
        private static Path[] glyphPaths;
        private static RectF[] glyphBounds;
    }
}
