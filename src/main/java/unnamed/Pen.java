/*
 * Draws non-negative integers with OpenGL ES 1.x from a texture atlas of the ten digit glyphs.
 * load renders the digits with a Paint into a bitmap, turns them into white texels that carry only
 * alpha, and uploads them, so it must run on the GL thread before any draw. drawSized turns each
 * digit into two textured triangles. In uncoloured mode it flushes at the end of each call with
 * the requested colour; in coloured mode per-vertex colours accumulate across calls until flush
 * runs or 512 quads are queued. measure gives the width drawSized uses for proportional digits.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class Pen {
    public int textureHeight;
    public int textureWidth;
    public float fontSize;
    /**
     * Ratio of lineHeight to the rasterised text size; a drawing size multiplied by it gives the
     * quad height.
     */
    public float scale;
    /**
     * Height in atlas pixels of one glyph row: the union of all digit extents plus two pixels of
     * margin.
     */
    public int lineHeight;
    public int maxGlyphWidth;
    /**
     * When set, quad positions are rounded to whole units and flush may switch the texture filter.
     */
    public boolean pixelSnap;
    public float[] texCoords;
    public float[] vertices;
    /**
     * Number of quads queued in vertices and texCoords; each quad takes 12 floats in each array
     * and 6 colours.
     */
    public int vertexCount;
    public boolean smoothFilter;
    public final int[] textureId = new int[1];
    /**
     * Shared by every Pen and created on the first load; the paths are reset after each atlas is
     * drawn.
     */
    public static Path[] paths;
    public static RectF[] bounds;
    /**
     * Width in atlas pixels and left edge in the atlas for each digit, indexed by the digit's
     * value.
     */
    public final int[] glyphWidths = new int[10];
    public final int[] glyphOffsets = new int[10];
    public boolean currentSmooth;
    /**
     * Fixed by the first load: the buffers hold 512 quads when true and 10 when false, and they
     * are never resized.
     */
    public boolean largeBatch;
    /**
     * Whether the atlas is bound for the current batch; each uncoloured draw clears it.
     */
    public boolean textureReady;
    /**
     * Selects per-vertex colours that batch across calls, instead of one colour for each draw
     * call.
     */
    public boolean colored;
    public int[] colors;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public IntBuffer colorBuffer;

    public final void load(GL10 gl, float size, Typeface typeface, boolean largeBatch) {
        this.pixelSnap = true;
        // largeBatch is taken only before the vertex arrays exist, because they are allocated once
        // at the size it chooses.
        if (this.vertices == null) {
            this.largeBatch = largeBatch;
        }

        this.fontSize = size;
        float textSize = size;
        // Glyphs are rasterised at 240 at most, and larger sizes are drawn by stretching the
        // atlas. fontSize still keeps the requested size.
        if (size > 240.0F) {
            textSize = 240.0F;
        }

        // Reloading frees the previous atlas texture first.
        if (this.textureId[0] != 0) {
            gl.glDeleteTextures(1, this.textureId, 0);
            this.textureId[0] = 0;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setSubpixelText(true);
        paint.setTextSize(textSize);
        // A white fill leaves the glyph shape in the alpha channel alone, so the render state can
        // tint it later.
        paint.setColor(-1);
        if (paths == null) {
            paths = new Path[10];
            bounds = new RectF[10];

            for (int i = 0; i < 10; ++i) {
                paths[i] = new Path();
                bounds[i] = new RectF();
            }
        }

        // Lay the ten digit glyphs out side by side, one pixel apart
        int offset = 1;
        int maxWidth = 0;
        float minTop = 0.0F;
        float maxBottom = 0.0F;

        for (int i = 0; i < 10; ++i) {
            Path path = paths[i];
            RectF rect = bounds[i];
            paint.getTextPath(String.valueOf(i), 0, 1, 0.0F, 0.0F, path);
            path.close();
            path.computeBounds(rect, true);
            // Tops above the baseline are negative, so minTop and maxBottom start at zero and
            // widen to cover the extents of all digits.
            if (minTop > rect.top) {
                minTop = rect.top;
            }

            if (maxBottom < rect.bottom) {
                maxBottom = rect.bottom;
            }

            // Adding 0.95 before truncating rounds up any fraction above 0.05: 12.1 becomes 13,
            // while 12.04 stays 12.
            int glyphWidth = (int) (rect.right - rect.left + 0.95F);
            this.glyphWidths[i] = glyphWidth;
            this.glyphOffsets[i] = offset;
            if (maxWidth < glyphWidth) {
                maxWidth = glyphWidth;
            }

            // Offsets start at 1, and a one-pixel gap follows each glyph. Ten glyphs of width 10
            // give offsets 1, 12, 23 and so on, for a total width of 111.
            offset += glyphWidth + 1;
        }

        this.maxGlyphWidth = maxWidth;
        // A vertical extent of 23.5 pixels gives a row of 24 + 2 = 26 pixels.
        this.lineHeight = (int) (maxBottom - minTop + 0.95F) + 2;
        // The baseline sits one pixel below the rounded highest top, which leaves an empty top
        // row.
        int baseline = (int) (-minTop + 0.5F) + 1;
        // With textSize 20 and lineHeight 26, scale is 1.3, so a draw at size 20 produces quads 26
        // units high.
        this.scale = (float) this.lineHeight / textSize;
        this.textureWidth = offset;
        this.textureHeight = this.lineHeight;
        // The atlas is padded to the sizes GlShapeRenderer.roundUpToPowerOfTwo returns; drawSized
        // samples only the used lineHeight rows, through texHeight.
        this.textureWidth = GlShapeRenderer.roundUpToPowerOfTwo(offset, false, false);
        this.textureHeight = GlShapeRenderer.roundUpToPowerOfTwo(this.textureHeight, false, false);
        Bitmap bitmap = Bitmap.createBitmap(this.textureWidth, this.textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        for (int i = 0; i < 10; ++i) {
            canvas.save();
            // Shifting by the glyph's own left bound puts its ink exactly at its atlas offset.
            canvas.translate(this.glyphOffsets[i] - bounds[i].left, baseline);
            canvas.drawPath(paths[i], paint);
            canvas.restore();
            paths[i].reset();
        }

        int width = this.textureWidth;
        int height = this.textureHeight;
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // White texels that keep only the rendered alpha
        byte[] rgba = new byte[pixelCount * 4];
        int position = 0;

        for (int i = 0; i < pixelCount; ++i) {
            rgba[position] = -1;
            rgba[position + 1] = -1;
            rgba[position + 2] = -1;
            // The top byte of an ARGB pixel is its alpha.
            rgba[position + 3] = (byte) (pixels[i] >> 24);
            position += 4;
        }

        width = this.textureWidth;
        height = this.textureHeight;
        if (GlShapeRenderer.isPowerOfTwo(width, false)) {
            GlShapeRenderer.isPowerOfTwo(height, false);
        }
        gl.glGenTextures(1, this.textureId, 0);
        // 3553, 6408 and 5121 are GL_TEXTURE_2D, GL_RGBA and GL_UNSIGNED_BYTE.
        gl.glBindTexture(3553, this.textureId[0]);
        GlShapeRenderer.setTextureParameters(gl, false, false);
        gl.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, ByteBuffer.wrap(rgba));
        GlShapeRenderer.checkGlError(gl);
        // Resets the remembered filter state, so the next flush compares smoothFilter against
        // false.
        this.currentSmooth = false;
        // The pixels are already copied into rgba, so the bitmap can be released.
        bitmap.recycle();
    }

    public final void draw(GL10 gl, int number, float x, float y, int alignX, int alignY, int color) {
        this.drawSized(gl, number, x, y, alignX, alignY, color, this.fontSize, false);
    }

    public final void drawSized(GL10 gl, int number, float x, float y, int alignX, int alignY, int color, float size, boolean
            monospace) {
        // Negative numbers are drawn as 0.
        if (number < 0) {
            number = 0;
        }

        float height = this.scale * size;
        // pixelScale converts atlas pixels to drawing units. With scale 1.3, lineHeight 26 and
        // size 40, height is 52 and pixelScale is 2.
        float pixelScale = height / (float) this.lineHeight;
        // The gap between digits is a tenth of the scaled width of the 0 glyph.
        float spacing = (float) this.glyphWidths[0] * pixelScale * 0.1F;
        // Sizes above the 240 cap stretch the atlas, so linear filtering is requested for them.
        this.smoothFilter = size > 240.0F;
        int remaining = number;
        int digitCount = 1;
        int divisor = 1;
        float totalWidth = 0.0F;

        // Measure the whole number and find its highest decimal place
        while (true) {
            // For 305 the loop adds the widths of 5, 0 and 3 plus two gaps, and ends with
            // digitCount 3 and divisor 100. In monospace mode every digit counts as maxGlyphWidth.
            totalWidth += (float) (monospace ? this.maxGlyphWidth : this.glyphWidths[remaining % 10]) * pixelScale;
            remaining /= 10;
            if (remaining == 0) {
                break;
            }
            totalWidth += spacing;
            ++digitCount;
            divisor *= 10;
        }

        // alignX 0 centres the number on x, 1 puts its right edge at x, and any other value treats
        // x as the left edge.
        if (alignX == 0) {
            x -= totalWidth / 2.0F;
        } else if (alignX == 1) {
            x -= totalWidth;
        }

        float top;
        // alignY 0 centres the number on y, 1 puts its bottom at y, and any other value treats y
        // as the top.
        if (alignY == 0) {
            top = y - height / 2.0F;
        } else if (alignY == 1) {
            top = y - height;
        } else {
            top = y;
        }

        // The buffers are created once; each quad needs 12 floats, for six vertices of two
        // coordinates each.
        if (this.vertexBuffer == null) {
            int capacity = (this.largeBatch ? 512 : 10) * 12;
            this.vertices = new float[capacity];
            this.texCoords = new float[capacity];
            this.vertexBuffer = GlShapeRenderer.allocateFloatBuffer(capacity);
            this.texCoordBuffer = GlShapeRenderer.allocateFloatBuffer(this.texCoords.length);
        }

        if (this.colored && this.colorBuffer == null) {
            int capacity = (this.largeBatch ? 512 : 10) * 6;
            this.colors = new int[capacity];
            this.colorBuffer = GlShapeRenderer.allocateIntBuffer(capacity);
        }

        boolean colored = this.colored;
        // An uncoloured draw starts a fresh batch, and flush then rebinds the atlas. A coloured
        // draw appends to whatever is already queued.
        if (!colored) {
            this.vertexCount = 0;
            this.textureReady = false;
        }

        int rgba = colored ? GlShapeRenderer.argbToRgba(color) : 0;
        float texelWidth = 1.0F / (float) this.textureWidth;
        // The texture can be taller than lineHeight, so v runs only up to the used fraction of it.
        float texHeight = (float) this.lineHeight / (float) this.textureHeight;

        for (int n = 0; n < digitCount; ++n) {
            // Digits come out most significant first: for 305, divisor 100 gives 3, then 0, then
            // 5.
            int digit = number / divisor % 10;
            divisor /= 10;
            float glyphPixels = (float) this.glyphWidths[digit];
            float glyphWidth = glyphPixels * pixelScale;
            float advance = monospace ? (float) this.maxGlyphWidth * pixelScale : glyphWidth;
            // In monospace mode each glyph is placed inside a cell of maxGlyphWidth through
            // MathUtil2.interpolate with factor 0.5.
            float left = monospace ? MathUtil2.interpolate(advance, glyphWidth, 0.5F, x) : x;
            float quadTop;
            if (this.pixelSnap) {
                // Adding 0.5 and truncating snaps the quad to whole units.
                quadTop = (int) (top + 0.5F);
                left = (int) (left + 0.5F);
            } else {
                quadTop = top;
            }

            float right = left + glyphWidth;
            float bottom = quadTop + height;
            // u0 and u1 cover exactly the glyph's columns in the atlas, leaving out the one-pixel
            // gaps.
            float u0 = (float) this.glyphOffsets[digit] * texelWidth;
            float u1 = glyphPixels * texelWidth + u0;
            int quad = this.vertexCount;
            int base = quad * 12;
            // Two triangles per glyph
            float[] vertices = this.vertices;
            // The triangles are (left, top), (right, top), (left, bottom) and (right, top), (left,
            // bottom), (right, bottom), in the same order as the texture coordinates below.
            vertices[base] = left;
            vertices[base + 1] = quadTop;
            vertices[base + 2] = right;
            vertices[base + 3] = quadTop;
            vertices[base + 4] = left;
            vertices[base + 5] = bottom;
            vertices[base + 6] = right;
            vertices[base + 7] = quadTop;
            vertices[base + 8] = left;
            vertices[base + 9] = bottom;
            vertices[base + 10] = right;
            vertices[base + 11] = bottom;
            float[] texCoords = this.texCoords;
            texCoords[base] = u0;
            texCoords[base + 1] = 0.0F;
            texCoords[base + 2] = u1;
            texCoords[base + 3] = 0.0F;
            texCoords[base + 4] = u0;
            texCoords[base + 5] = texHeight;
            texCoords[base + 6] = u1;
            texCoords[base + 7] = 0.0F;
            texCoords[base + 8] = u0;
            texCoords[base + 9] = texHeight;
            texCoords[base + 10] = u1;
            texCoords[base + 11] = texHeight;
            if (this.colored) {
                int colorIndex = quad * 6;

                // All six vertices of the quad get the same colour.
                for (int k = 0; k < 6; ++k) {
                    this.colors[colorIndex] = rgba;
                    ++colorIndex;
                }
            }

            // The pen moves on by the cell width plus the digit gap.
            x = advance + spacing + x;
            // At 512 queued quads the batch is drawn with colour 0, and vertexCount returns to
            // zero.
            if (++this.vertexCount >= 512) {
                this.flush(gl, 0);
            }
        }

        // Uncoloured mode draws this number at once with the requested colour.
        if (!this.colored) {
            this.flush(gl, color);
        }
    }

    public final void flush(GL10 gl, int color) {
        // An empty batch makes no GL calls.
        if (this.vertexCount != 0) {
            if (!this.textureReady) {
                gl.glBindTexture(3553, this.textureId[0]);
                this.textureReady = true;
                // The filter changes only when pixelSnap is on and the wanted state differs from
                // the last one set. 9729 is GL_LINEAR and 9728 is GL_NEAREST, applied to the min
                // (10241) and mag (10240) filters.
                if (this.pixelSnap && this.currentSmooth != this.smoothFilter) {
                    this.currentSmooth = this.smoothFilter;
                    FloatBuffer sharedBuffer = GlShapeRenderer.vertexBuffer;
                    float filter;
                    if (this.smoothFilter) {
                        filter = 9729;
                    } else {
                        filter = 9728;
                    }

                    gl.glTexParameterf(3553, 10241, filter);
                    gl.glTexParameterf(3553, 10240, filter);
                }
            }

            // The render state, including the single colour used by uncoloured batches, is set
            // before the array pointers.
            GlShapeRenderer.applyRenderState(gl, true, this.colored, color);
            // Each array is copied into its buffer, and the position is reset to 0 so GL reads
            // from the start.
            this.vertexBuffer.put(this.vertices, 0, this.vertexCount * 12);
            ((Buffer) this.vertexBuffer).position(0);
            this.texCoordBuffer.put(this.texCoords, 0, this.vertexCount * 12);
            ((Buffer) this.texCoordBuffer).position(0);
            gl.glVertexPointer(2, 5126, 0, this.vertexBuffer);
            gl.glTexCoordPointer(2, 5126, 0, this.texCoordBuffer);
            if (this.colored) {
                this.colorBuffer.put(this.colors, 0, this.vertexCount * 6);
                ((Buffer) this.colorBuffer).position(0);
                gl.glColorPointer(4, 5121, 0, this.colorBuffer);
            }

            // Draws GL_TRIANGLES (4) with six vertices per quad. Clearing vertexCount empties the
            // batch, but textureReady stays set, so the next coloured flush skips rebinding.
            gl.glDrawArrays(4, 0, this.vertexCount * 6);
            this.vertexCount = 0;
        }
    }

    /**
     * Returns the proportional width drawSized would lay out at fontSize, with negatives clamped
     * to 0; a single digit gives that glyph's scaled width and no gap.
     */
    public final float measure(int number) {
        float size = this.fontSize;
        if (number < 0) {
            number = 0;
        }

        float pixelScale = size * this.scale / (float) this.lineHeight;
        float spacing = (float) this.glyphWidths[0] * pixelScale * 0.1F;
        float width = 0.0F;

        while (true) {
            width += (float) this.glyphWidths[number % 10] * pixelScale;
            number /= 10;
            if (number == 0) {
                return width;
            }
            width += spacing;
        }
    }
}
