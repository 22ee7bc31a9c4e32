/*
 * Static OpenGL ES 1.x drawing helpers for 2D shapes: a circle fan, antialiased lines and
 * rectangle borders, flat and gradient rectangles, filled rounded rectangles with a feathered edge
 * band, and triangles, plus texture creation. Each shape lazily allocates its own float array and
 * direct buffer on first use, overwrites them on every call, rewinds the buffer and issues one
 * glDrawArrays. Antialiasing comes from triangle strips whose outermost vertices have alpha zero.
 * applyRenderState caches texture, colour-array and flat-colour state in static fields and skips
 * redundant GL calls, so those fields must match the real GL state; resetClientState and
 * disableAllClientStates realign both.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class GlShapeRenderer {
    public static int maxTextureSize;
    /**
     * colorArrayEnabled, currentColor and textureEnabled mirror GL state set through this class;
     * if GL state is changed elsewhere, applyRenderState can skip an enable, disable or glColor4f
     * that is actually needed.
     */
    public static boolean colorArrayEnabled;
    public static int currentColor;
    /**
     * When set, textures of the non-repeating (npotTextures) or repeating (npotWrapTextures) kind
     * may have any size; roundUpToPowerOfTwo and isPowerOfTwo then only ask for an even size.
     */
    public static boolean npotTextures;
    public static boolean npotWrapTextures;
    public static boolean textureEnabled;
    /**
     * drawLine's scratch data: 16 floats for 8 strip vertices and 8 packed RGBA colours, all four
     * created together when vertexBuffer is null.
     */
    public static FloatBuffer vertexBuffer;
    public static IntBuffer colorBuffer;
    public static float[] vertices;
    public static int[] colors;
    /**
     * Shared by fillRect, fillRectGradient and fillTriangle; only fillRectGradient creates the
     * colour pair.
     */
    public static FloatBuffer rectVertexBuffer;
    public static IntBuffer rectColorBuffer;
    public static float[] rectVertices;
    public static int[] rectColors;
    /**
     * drawCircle's 68 floats: the centre plus 33 rim points.
     */
    public static FloatBuffer circleVertexBuffer;
    public static float[] circleVertices;
    /**
     * drawRoundRectGlow's 358-vertex strip (716 floats) and its 358 per-vertex colours.
     */
    public static FloatBuffer roundRectVertexBuffer;
    public static IntBuffer roundRectColorBuffer;
    public static float[] roundRectVertices;
    public static int[] roundRectColors;
    public static FloatBuffer texVertexBuffer;
    public static IntBuffer texColorBuffer;
    public static float[] texVertices;
    public static int[] texColors;
    /**
     * Holds fillRoundRect's 36 filled-shape vertices (72 floats).
     */
    public static FloatBuffer outlineVertexBuffer;
    public static float[] outlineVertices;
    public static FloatBuffer glowVertexBuffer;
    public static IntBuffer glowColorBuffer;
    public static float[] glowVertices;
    public static int[] glowColors;
    /** The clue-number strike-through strokes of CrosswordRenderer (allocated there, 756 floats). */
    public static FloatBuffer strokeVertexBuffer;
    public static IntBuffer strokeColorBuffer;
    public static float[] strokeVertices;
    public static int[] strokeColors;
    /**
     * Native order for float buffers; colour buffers use big-endian instead (see
     * allocateIntBuffer).
     */
    public static final ByteOrder byteOrder = ByteOrder.nativeOrder();

    /**
     * Returns a texture dimension the hardware accepts: the next power of two when
     * non-power-of-two sizes are unsupported for this wrap mode, otherwise the size rounded up to
     * even. 0 and 1 skip the first branch (0 & -1 and 1 & 0 are both 0), so 0 stays 0 and 1
     * becomes 2.
     */
    public static int roundUpToPowerOfTwo(int base, boolean wrap, boolean allowShrink) {
        if (!(wrap ? npotWrapTextures : npotTextures) && (base & (base - 1)) != 0) {
            // Smearing the highest set bit of base - 1 into every lower bit gives 2^k - 1, and
            // adding one yields the smallest power of two above base, e.g. 100 → 99 → 127 → 128.
            int bits = base - 1;
            bits |= bits >> 1;
            bits |= bits >> 2;
            bits |= bits >> 4;
            bits |= bits >> 8;
            bits |= bits >> 16;
            int powerOfTwo = bits + 1;
            // allowShrink halves the result when base is below five eighths of it: for 70 the
            // power is 128 and 70 < 80, so 64; for 100, which is not below 80, it stays 128.
            if (allowShrink && base < (powerOfTwo * 5) / 8) {
                return powerOfTwo >> 1;
            }
            return powerOfTwo;
        }
        // Sizes that need no power of two are only rounded up to an even number
        return (base & 1) != 0 ? base + 1 : base;
    }

    /**
     * Puts GL in a known state with only the vertex array enabled and sets the cached flags to
     * match, so the next applyRenderState compares against true values.
     */
    public static void resetClientState(GL10 gl10) {
        colorArrayEnabled = false;
        textureEnabled = false;
        gl10.glDisable(GL10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Reads and logs one pending GL error; it never throws, so drawing continues after a failure.
     */
    public static void checkGlError(GL10 gl10) {
        int glGetError = gl10.glGetError();
        if (glGetError != 0) {
            Log.e("GlShapeRenderer", "GL error " + glGetError + ": " + GLU.gluErrorString(glGetError));
        }
    }

    /**
     * Draws a filled disc as a triangle fan of the centre plus 33 rim points, always in one fixed
     * flat colour whatever the caller wants.
     */
    public static void drawCircle(GL10 gl10, float centerX, float centerY, float radius) {
        applyRenderState(gl10, false, false, -2130706433);
        if (circleVertexBuffer == null) {
            circleVertices = new float[68];
            circleVertexBuffer = allocateFloatBuffer(circleVertices.length);
        }
        circleVertices[0] = centerX;
        circleVertices[1] = centerY;
        int idx = 2;
        // 0.19634955 is π/16, so 32 steps span the full turn and step 32 repeats step 0's point,
        // closing the fan.
        for (int step = 0; step <= 32; step++) {
            double angle = step * 0.19634955f;
            circleVertices[idx++] = (((float) Math.cos(angle)) * radius) + centerX;
            circleVertices[idx++] = (((float) Math.sin(angle)) * radius) + centerY;
        }
        circleVertexBuffer.put(circleVertices);
        // put leaves the position at the end; rewinding lets GL read from the start and lets the
        // next call's put write from index 0 again.
        circleVertexBuffer.position(0);
        gl10.glVertexPointer(2, 5126, 0, circleVertexBuffer);
        // Mode 6 is GL_TRIANGLE_FAN; 5126 is GL_FLOAT with 2 components per vertex.
        gl10.glDrawArrays(6, 0, 34);
    }

    /**
     * Draws four separate lines, each extended past the corners by 0.45 × width so the edges
     * overlap there, e.g. width 2 extends each end by 0.9.
     */
    public static void drawRectBorder(GL10 gl10, RectF rect, float width, int color) {
        float overhang = width * 0.45f;
        drawLine(gl10, rect.left - overhang, rect.top, rect.right + overhang, rect.top, width, color);
        drawLine(gl10, rect.left - overhang, rect.bottom, rect.right + overhang, rect.bottom, width, color);
        drawLine(gl10, rect.left, rect.top - overhang, rect.left, rect.bottom + overhang, width, color);
        drawLine(gl10, rect.right, rect.top - overhang, rect.right, rect.bottom + overhang, width, color);
    }

    /**
     * Draws an antialiased line as one 8-vertex triangle strip of three parallel quads: a feather
     * fading in, an opaque core, and a feather fading out. A width of zero or less draws nothing.
     */
    public static void drawLine(GL10 gl10, float x1, float y1, float x2, float y2, float width, int color) {
        float featherX;
        float coreX = 0.05f;
        float extendX = 0.0f;
        if (width <= 0.0f) {
            return;
        }
        applyRenderState(gl10, false, true, 0);
        int alpha = color >>> 24;
        // In each width band coreX is the half-width of the opaque core and featherX the fade
        // beyond it; the bands join, giving core 0.38, 0.96, 1.44, 1.9 and 2.5 at widths 2 to 6,
        // and width 1.5 gives core 0.215, feather 0.924. Below width 1 the alpha is also scaled by
        // the width, e.g. 0.5 halves it.
        float fraction = width - (int) width;
        if (width < 1.0f) {
            featherX = 0.48f + (0.32f * fraction);
            alpha = (int) (alpha * fraction);
        } else if (width < 2.0f) {
            coreX = 0.05f + (0.33f * fraction);
            featherX = 0.768f + (0.312f * fraction);
        } else if (width < 3.0f) {
            featherX = 1.08f;
            coreX = (0.58f * fraction) + 0.38f;
        } else if (width < 4.0f) {
            featherX = 1.08f;
            coreX = 0.96f + (0.48f * fraction);
        } else if (width < 5.0f) {
            featherX = 1.08f;
            coreX = (0.46f * fraction) + 1.44f;
        } else if (width < 6.0f) {
            featherX = 1.08f;
            coreX = 1.9f + (fraction * 0.6f);
        } else {
            featherX = 1.08f;
            // From width 6 up the core comes from MathUtil2.extrapolate and the feather stays
            // 1.08.
            coreX = MathUtil2.extrapolate(width, 6.0f, 0.5f, 2.5f);
        }
        float dx = x2 - x1;
        float dy = y2 - y1;
        float extendY;
        float coreY;
        float featherY;
        // Nearly vertical lines (|dx| < 0.01) offset only along x; at width 1 or less they become
        // a hard-edged strip 1 unit wide (core ±0.5, no feather).
        if (Math.abs(dx) < 0.01f) {
            extendY = 0.0f;
            coreY = 0.0f;
            featherY = 0.0f;
            if (width <= 1.0f) {
                featherX = 0.0f;
                coreX = 0.5f;
            }
        } else if (Math.abs(dy) < 0.01f) {
            extendY = 0.0f;
            if (width <= 1.0f) {
                coreX = 0.0f;
                featherY = 0.0f;
                featherX = 0.0f;
                coreY = 0.5f;
            } else {
                coreY = coreX;
                featherY = featherX;
                coreX = 0.0f;
                featherX = 0.0f;
            }
        } else if (width < 3.0f) {
            // Thin lines use fixed offsets for steep, shallow and diagonal slopes
            double slope = dy / dx;
            // 2.4142 and 0.4142 are tan 67.5° and tan 22.5°, splitting slopes into steep, positive
            // diagonal, shallow and negative diagonal buckets; diagonals turn the offsets 45°
            // using 0.7071 (√2/2), while steep and shallow lines keep a small 0.1 core and 0.6
            // feather share on the other axis.
            if (slope > 2.4142000675201416d || slope <= -2.4142000675201416d) {
                coreY = 0.1f * coreX;
                featherY = 0.6f * featherX;
            } else if (slope > 0.4142000079154968d) {
                coreY = coreX * 0.7071f;
                featherY = featherX * 0.7071f;
                featherX = (-0.7071f) * featherX;
                coreX *= -0.7071f;
            } else if (slope > -0.4142000079154968d) {
                coreY = coreX;
                coreX = 0.1f * coreX;
                featherY = featherX;
                featherX = 0.6f * featherX;
            } else {
                coreX *= 0.7071f;
                featherX *= 0.7071f;
                coreY = coreX;
                featherY = featherX;
            }
            extendY = 0.0f;
        } else {
            // Wide sloped lines use the exact unit normal, (coreX, coreY) = core × (-dy, dx) /
            // length, and (extendX, extendY) becomes the unit vector from the end point back
            // toward the start.
            float negDy = y1 - y2;
            double length = Math.sqrt((dx * dx) + (negDy * negDy));
            extendY = (float) (negDy / length);
            float dirX = (float) (dx / length);
            coreY = coreX * dirX;
            featherY = dirX * featherX;
            extendX = -dirX;
            coreX *= extendY;
            featherX *= extendY;
        }
        // extendX and extendY are zero except in the wide sloped case, so only that case shifts
        // the end points along the line.
        float shiftX = extendX * 0.5f;
        float startX = x1 + shiftX;
        float shiftY = 0.5f * extendY;
        float startY = y1 + shiftY;
        float endX = x2 - shiftX;
        float endY = y2 - shiftY;
        if (vertexBuffer == null) {
            vertices = new float[16];
            vertexBuffer = allocateFloatBuffer(vertices.length);
            colors = new int[8];
            colorBuffer = allocateIntBuffer(colors.length);
        }
        // Vertices come in start/end pairs: outer lower feather (0–3), lower core edge (4–7),
        // upper core edge (8–11), outer upper feather (12–15), so the strip sweeps across the line
        // width.
        float lowerStartX = startX - coreX;
        vertices[0] = lowerStartX - featherX - extendX;
        float lowerStartY = startY - coreY;
        vertices[1] = lowerStartY - featherY - extendY;
        float lowerEndX = endX - coreX;
        vertices[2] = lowerEndX - featherX + extendX;
        float lowerEndY = endY - coreY;
        vertices[3] = lowerEndY - featherY + extendY;
        vertices[4] = lowerStartX - extendX;
        vertices[5] = lowerStartY - extendY;
        vertices[6] = lowerEndX + extendX;
        vertices[7] = lowerEndY + extendY;
        float upperStartX = startX + coreX;
        vertices[8] = upperStartX - extendX;
        float upperStartY = startY + coreY;
        vertices[9] = upperStartY - extendY;
        float upperEndX = endX + coreX;
        vertices[10] = upperEndX + extendX;
        float upperEndY = endY + coreY;
        vertices[11] = upperEndY + extendY;
        vertices[12] = upperStartX + featherX - extendX;
        vertices[13] = upperStartY + featherY - extendY;
        vertices[14] = upperEndX + featherX + extendX;
        vertices[15] = upperEndY + featherY + extendY;
        // Shifting the 24 RGB bits up leaves the low alpha byte zero, so rgb is the colour fully
        // transparent and rgba the same colour at the computed alpha, e.g. 0xFF102030 gives
        // 0x10203000 and 0x102030FF; the outer pairs (colours 0, 1, 6, 7) fade to nothing.
        int rgb = (color & 16777215) << 8;
        int rgba = rgb | alpha;
        colors[0] = rgb;
        colors[1] = rgb;
        colors[2] = rgba;
        colors[3] = rgba;
        colors[4] = rgba;
        colors[5] = rgba;
        colors[6] = rgb;
        colors[7] = rgb;
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        colorBuffer.put(colors);
        colorBuffer.position(0);
        gl10.glVertexPointer(2, 5126, 0, vertexBuffer);
        // 5121 is GL_UNSIGNED_BYTE: each colour is read as four bytes, which the big-endian int
        // buffer stores as R, G, B, A; mode 5 below is GL_TRIANGLE_STRIP.
        gl10.glColorPointer(4, 5121, 0, colorBuffer);
        gl10.glDrawArrays(5, 0, 8);
    }

    /**
     * Fills an axis-aligned rectangle with a flat ARGB colour as a 4-vertex triangle strip.
     */
    public static void fillRect(GL10 gl10, RectF rect, int color) {
        applyRenderState(gl10, false, false, color);
        FloatBuffer buffer = rectVertexBuffer;
        if (rectVertexBuffer == null) {
            rectVertices = new float[8];
            buffer = allocateFloatBuffer(rectVertices.length);
            rectVertexBuffer = buffer;
        }
        float[] coords = rectVertices;
        // Strip order is left-top, right-top, left-bottom, right-bottom; a triangle strip needs
        // this Z order, and going round the perimeter instead would draw a crossed, half-filled
        // quad.
        rectVertices[0] = rect.left;
        coords[4] = rect.left;
        rectVertices[1] = rect.top;
        rectVertices[3] = rect.top;
        rectVertices[2] = rect.right;
        coords[6] = rect.right;
        rectVertices[5] = rect.bottom;
        rectVertices[7] = rect.bottom;
        buffer.put(rectVertices);
        rectVertexBuffer.position(0);
        gl10.glVertexPointer(2, 5126, 0, rectVertexBuffer);
        gl10.glDrawArrays(5, 0, 4);
    }

    /**
     * Like fillRect but with one ARGB colour per corner, converted to RGBA and blended by GL
     * across the quad; colour i belongs to vertex i, so the arguments follow the strip order.
     */
    public static void fillRectGradient(GL10 gl10, RectF rect, int colorTopLeft, int colorTopRight, int colorBottomLeft, int colorBottomRight) {
        applyRenderState(gl10, false, true, 0);
        if (rectVertexBuffer == null) {
            rectVertices = new float[8];
            rectVertexBuffer = allocateFloatBuffer(rectVertices.length);
        }
        // Has its own null check because fillRect and fillTriangle can create rectVertexBuffer
        // without a colour buffer.
        if (rectColorBuffer == null) {
            rectColors = new int[4];
            rectColorBuffer = allocateIntBuffer(rectColors.length);
        }
        rectVertices[0] = rect.left;
        rectVertices[4] = rect.left;
        rectVertices[1] = rect.top;
        rectVertices[3] = rect.top;
        rectVertices[2] = rect.right;
        rectVertices[6] = rect.right;
        rectVertices[5] = rect.bottom;
        rectVertices[7] = rect.bottom;
        rectColors[0] = argbToRgba(colorTopLeft);
        rectColors[1] = argbToRgba(colorTopRight);
        rectColors[2] = argbToRgba(colorBottomLeft);
        rectColors[3] = argbToRgba(colorBottomRight);
        rectVertexBuffer.put(rectVertices);
        rectVertexBuffer.position(0);
        rectColorBuffer.put(rectColors);
        rectColorBuffer.position(0);
        gl10.glVertexPointer(2, 5126, 0, rectVertexBuffer);
        gl10.glColorPointer(4, 5121, 0, rectColorBuffer);
        gl10.glDrawArrays(5, 0, 4);
    }

    /**
     * Strokes a rounded-rectangle outline with the same core and feather width bands as drawLine,
     * built from 37 points around the four corners, with the band offset along each point's radial
     * direction.
     */
    public static void drawRoundRectGlow(GL10 gl10, RectF rect, float radius, float width, int color) {
        float featherWidth;
        float coreWidth = 0.05f;
        float angleBase = 0.0f;
        if (width <= 0.0f) {
            return;
        }
        applyRenderState(gl10, false, true, 0);
        if (roundRectVertexBuffer == null) {
            roundRectVertices = new float[716];
            roundRectVertexBuffer = allocateFloatBuffer(roundRectVertices.length);
            roundRectColors = new int[358];
            roundRectColorBuffer = allocateIntBuffer(roundRectColors.length);
        }
        // However the RectF is flipped, minX ≤ maxX and minY ≤ maxY after the swaps.
        float maxX = rect.left;
        float minX = rect.right;
        if (maxX < minX) {
            float swap = minX;
            minX = maxX;
            maxX = swap;
        }
        float maxY = rect.top;
        float minY = rect.bottom;
        if (maxY < minY) {
            float swap = maxY;
            maxY = minY;
            minY = swap;
        }
        // The corner radius is clamped to half the shorter side, e.g. a 40×20 rect asked for
        // radius 15 uses 10.
        float cornerRadius = Math.min(maxX - minX, maxY - minY) * 0.5f;
        if (!(radius > cornerRadius)) {
            cornerRadius = radius;
        }
        int alpha = color >>> 24;
        float fraction = width - (int) width;
        if (width < 1.0f) {
            featherWidth = 0.48f + (0.32f * fraction);
            alpha = (int) (alpha * fraction);
        } else if (width < 2.0f) {
            coreWidth = 0.05f + (0.33f * fraction);
            featherWidth = 0.768f + (0.312f * fraction);
        } else if (width < 3.0f) {
            featherWidth = 1.08f;
            coreWidth = (0.58f * fraction) + 0.38f;
        } else if (width < 4.0f) {
            featherWidth = 1.08f;
            coreWidth = 0.96f + (0.48f * fraction);
        } else if (width < 5.0f) {
            featherWidth = 1.08f;
            coreWidth = (0.46f * fraction) + 1.44f;
        } else if (width < 6.0f) {
            featherWidth = 1.08f;
            coreWidth = 1.9f + (fraction * 0.6f);
        } else {
            featherWidth = 1.08f;
            coreWidth = MathUtil2.extrapolate(width, 6.0f, 0.5f, 2.5f);
        }
        int rgb = (color & 16777215) << 8;
        int rgba = alpha | rgb;
        float centerY = 0.0f;
        int vertexIndex = 0;
        int colorIndex = 0;
        int lastQuadrant = -1;
        float centerX = 0.0f;
        // Steps 0–8, 9–17, 18–26 and 27–35 trace quadrants 0–3, each a quarter turn in π/16 steps
        // about its own centre: quadrant 0 sits at corner (maxX, minY), 1 at (minX, minY), 2 at
        // (minX, maxY), 3 at (maxX, maxY). Steps 8 and 9 share an angle but not a centre, giving
        // the straight edges; step 36 wraps to quadrant 0 at angle 0 and closes the loop.
        for (int step = 0; step <= 36; step++) {
            int quadrant = (step / 9) % 4;
            if (lastQuadrant != quadrant) {
                angleBase = (float) (quadrant * 1.5707963267948966);
                if (quadrant == 0) {
                    centerX = maxX - cornerRadius;
                    centerY = minY + cornerRadius;
                } else if (quadrant == 1) {
                    centerX = minX + cornerRadius;
                    centerY = minY + cornerRadius;
                } else {
                    centerX = quadrant != 2 ? maxX - cornerRadius : minX + cornerRadius;
                    centerY = maxY - cornerRadius;
                }
                lastQuadrant = quadrant;
            }
            double angle = (0.19634955f * (step % 9)) + angleBase;
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            float pointX = (cos * cornerRadius) + centerX;
            float pointY = centerY - (sin * cornerRadius);
            // Offsets point along the outward radial direction (cos, -sin), matching the y sign
            // used for the point itself.
            float coreX = coreWidth * cos;
            float featherX = cos * featherWidth;
            float coreY = (-coreWidth) * sin;
            float featherY = (-featherWidth) * sin;
            // The four band vertices (inner feather, inner core edge, outer core edge, outer
            // feather) go in every second vertex slot, so the next step's points fill the slots
            // between them as the other half of each start/end pair, as in drawLine.
            float innerX = pointX - coreX;
            roundRectVertices[vertexIndex] = innerX - featherX;
            float innerY = pointY - coreY;
            roundRectVertices[vertexIndex + 1] = innerY - featherY;
            roundRectVertices[vertexIndex + 4] = innerX;
            roundRectVertices[vertexIndex + 5] = innerY;
            float outerX = roundRectVertices[vertexIndex + 8] = pointX + coreX;
            float outerY = roundRectVertices[vertexIndex + 9] = pointY + coreY;
            roundRectVertices[vertexIndex + 12] = outerX + featherX;
            roundRectVertices[vertexIndex + 13] = outerY + featherY;
            // Feather-edge slots 0 and 6 are transparent and core-edge slots 2 and 4 opaque.
            roundRectColors[colorIndex + 6] = rgb;
            roundRectColors[colorIndex] = rgb;
            roundRectColors[colorIndex + 4] = rgba;
            roundRectColors[colorIndex + 2] = rgba;
            // Steps 1–35 close one 8-vertex segment block and open the next: repeating the outer
            // feather vertex and then the inner one adds zero-area triangles, so all 36 segments
            // draw as one strip. That makes 36 × 8 + 35 × 2 = 358 vertices.
            if (step != 0 && step != 36) {
                // Repeat this step's vertices so the strip continues into the next segment
                float lastX = roundRectVertices[vertexIndex + 12];
                roundRectVertices[vertexIndex + 16] = lastX;
                roundRectVertices[vertexIndex + 14] = lastX;
                float lastY = roundRectVertices[vertexIndex + 13];
                roundRectVertices[vertexIndex + 17] = lastY;
                roundRectVertices[vertexIndex + 15] = lastY;
                roundRectVertices[vertexIndex + 18] = roundRectVertices[vertexIndex];
                roundRectVertices[vertexIndex + 19] = roundRectVertices[vertexIndex + 1];
                roundRectVertices[vertexIndex + 22] = roundRectVertices[vertexIndex + 4];
                roundRectVertices[vertexIndex + 23] = roundRectVertices[vertexIndex + 5];
                roundRectVertices[vertexIndex + 26] = roundRectVertices[vertexIndex + 8];
                roundRectVertices[vertexIndex + 27] = roundRectVertices[vertexIndex + 9];
                roundRectVertices[vertexIndex + 30] = roundRectVertices[vertexIndex + 12];
                roundRectVertices[vertexIndex + 31] = roundRectVertices[vertexIndex + 13];
                roundRectColors[colorIndex + 8] = rgb;
                roundRectColors[colorIndex + 7] = rgb;
                roundRectColors[colorIndex + 15] = rgb;
                roundRectColors[colorIndex + 9] = rgb;
                roundRectColors[colorIndex + 13] = rgba;
                roundRectColors[colorIndex + 11] = rgba;
                vertexIndex += 20;
                colorIndex += 10;
            } else {
                // Step 0 fills only the start slots of the first block and step 36 only the end
                // slots of the last one.
                vertexIndex += 2;
                colorIndex++;
            }
        }
        roundRectVertexBuffer.put(roundRectVertices);
        roundRectVertexBuffer.position(0);
        roundRectColorBuffer.put(roundRectColors);
        roundRectColorBuffer.position(0);
        gl10.glVertexPointer(2, 5126, 0, roundRectVertexBuffer);
        gl10.glColorPointer(4, 5121, 0, roundRectColorBuffer);
        gl10.glDrawArrays(5, 0, 358);
    }

    /**
     * Fills a rounded rectangle as a strip of 18 horizontal rows, each a left and a right point: 9
     * rows down the top corners, then 9 down the bottom corners, so consecutive rows form quads.
     */
    public static void fillRoundRect(GL10 gl10, RectF bounds, float cornerRadius, int color) {
        applyRenderState(gl10, false, false, color);
        if (outlineVertexBuffer == null) {
            outlineVertices = new float[72];
            outlineVertexBuffer = allocateFloatBuffer(outlineVertices.length);
        }
        // Clamped to half the shorter side so opposite corner arcs do not cross.
        float maxRadius = Math.min(bounds.width(), bounds.height()) * 0.5f;
        if (cornerRadius > maxRadius) {
            cornerRadius = maxRadius;
        }
        int idx = 0;
        float hInset = bounds.left + cornerRadius;
        float hInsetRight = bounds.right - cornerRadius;
        float vInset = bounds.top + cornerRadius;
        float vInsetBottom = bounds.bottom - cornerRadius;
        // At i = 0 the row spans the inset top edge (offsetY = r); by i = 8 it spans the full
        // width at vInset.
        for (int i = 0; i <= 8; i++) {
            double angle = 0.19634955f * i;
            float offsetX = ((float) Math.sin(angle)) * cornerRadius;
            float offsetY = ((float) Math.cos(angle)) * cornerRadius;
            outlineVertices[idx++] = hInset - offsetX;
            outlineVertices[idx++] = vInset - offsetY;
            outlineVertices[idx++] = hInsetRight + offsetX;
            outlineVertices[idx++] = vInset - offsetY;
        }
        // Mirrors the top: i = 0 spans the full width at vInsetBottom and i = 8 the inset bottom
        // edge.
        for (int i2 = 0; i2 <= 8; i2++) {
            double angle2 = 0.19634955f * i2;
            float offsetX2 = ((float) Math.cos(angle2)) * cornerRadius;
            float offsetY2 = ((float) Math.sin(angle2)) * cornerRadius;
            outlineVertices[idx++] = hInset - offsetX2;
            outlineVertices[idx++] = vInsetBottom + offsetY2;
            outlineVertices[idx++] = hInsetRight + offsetX2;
            outlineVertices[idx++] = vInsetBottom + offsetY2;
        }
        outlineVertexBuffer.put(outlineVertices);
        outlineVertexBuffer.position(0);
        gl10.glVertexPointer(2, 5126, 0, outlineVertexBuffer);
        gl10.glDrawArrays(5, 0, 36);
    }

    /**
     * Fill first, then the edge band, so the band is drawn over the fill's border; both calls
     * clamp the radius to half the shorter side.
     */
    public static void drawRoundRectWithGlow(GL10 gl10, RectF rect, float cornerRadius, int fillColor, float glowWidth, int glowColor) {
        fillRoundRect(gl10, rect, cornerRadius, fillColor);
        drawRoundRectGlow(gl10, rect, cornerRadius, glowWidth, glowColor);
    }

    /**
     * Reuses rectVertices: only the first six floats are set and uploaded, and the 3-vertex
     * GL_TRIANGLES draw (mode 4) never reads the last pair.
     */
    public static void fillTriangle(GL10 gl10, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        applyRenderState(gl10, false, false, color);
        FloatBuffer buffer = rectVertexBuffer;
        if (rectVertexBuffer == null) {
            rectVertices = new float[8];
            buffer = allocateFloatBuffer(rectVertices.length);
            rectVertexBuffer = buffer;
        }
        rectVertices[0] = x1;
        rectVertices[1] = y1;
        rectVertices[2] = x2;
        rectVertices[3] = y2;
        rectVertices[4] = x3;
        rectVertices[5] = y3;
        buffer.put(rectVertices, 0, 6);
        rectVertexBuffer.position(0);
        gl10.glVertexPointer(2, 5126, 0, rectVertexBuffer);
        gl10.glDrawArrays(4, 0, 3);
    }

    /**
     * Moves the alpha byte from the top to the bottom: 0x80FF0000 becomes 0xFF000080, which a
     * big-endian colour buffer hands to GL as R=FF, G=00, B=00, A=80.
     */
    public static int argbToRgba(int argb) {
        return (argb >>> 24) | (argb << 8);
    }

    /**
     * Brings GL's texture, colour-array and flat-colour state to what the next draw needs, calling
     * GL only where the cached field differs. The flat ARGB colour is applied only while no colour
     * array is enabled.
     */
    public static void applyRenderState(GL10 gl10, boolean texture, boolean colorArray, int color) {
        if (textureEnabled != texture) {
            textureEnabled = texture;
            if (textureEnabled) {
                gl10.glEnable(GL10.GL_TEXTURE_2D);
                gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            } else {
                gl10.glDisable(GL10.GL_TEXTURE_2D);
                gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
        }
        if (colorArrayEnabled != colorArray) {
            colorArrayEnabled = colorArray;
            if (colorArrayEnabled) {
                // Drawing with a colour array can change GL's current colour, so the cache is
                // cleared and a later non-zero flat colour is sent again.
                currentColor = 0;
                gl10.glEnableClientState(GL10.GL_COLOR_ARRAY);
            } else {
                gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
            }
        }
        if (!colorArrayEnabled && currentColor != color) {
            currentColor = color;
            // Unpacks ARGB into 0–1 floats, e.g. 0xFF336699 gives (0.2, 0.4, 0.6, 1.0).
            gl10.glColor4f(((color >>> 16) & 255) / 255.0f, ((color >>> 8) & 255) / 255.0f, (color & 255) / 255.0f, (color >>> 24) / 255.0f);
        }
    }

    /**
     * Like resetClientState, but it also disables the vertex array, leaving no client arrays
     * enabled.
     */
    public static void disableAllClientStates(GL10 gl10) {
        colorArrayEnabled = false;
        textureEnabled = false;
        gl10.glDisable(GL10.GL_TEXTURE_2D);
        gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl10.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Where non-power-of-two sizes are allowed for this wrap mode it only checks for an even size:
     * 96 fails without that support and passes with it, and 0 passes either way.
     */
    public static boolean isPowerOfTwo(int size, boolean wrap) {
        return !(wrap ? npotWrapTextures : npotTextures) ? (size & (size - 1)) == 0 : (size & 1) == 0;
    }

    /**
     * Acts on whichever texture is bound, so it must follow glBindTexture. filter picks GL_LINEAR
     * (9729) over GL_NEAREST (9728) for minify (10241) and magnify (10240); wrap picks GL_REPEAT
     * (10497) over GL_CLAMP_TO_EDGE (33071) on both axes.
     */
    public static void setTextureParameters(GL10 gl10, boolean filter, boolean wrap) {
        float filterMode = filter ? 9729.0f : 9728.0f;
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, 10241, filterMode);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, 10240, filterMode);
        float wrapMode = wrap ? 10497.0f : 33071.0f;
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, 10242, wrapMode);
        gl10.glTexParameterf(GL10.GL_TEXTURE_2D, 10243, wrapMode);
        // GL_MODULATE texture environment: texels are multiplied by the current or per-vertex
        // colour.
        gl10.glTexEnvf(8960, 8704, 8448.0f);
    }

    /**
     * Creates one texture name in textureIds[0], binds it, sets its parameters and uploads the
     * bitmap at its own size as level 0, then logs any GL error.
     */
    public static void loadTexture(GL10 gl10, int[] textureIds, Bitmap bitmap, boolean filter, boolean wrap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (isPowerOfTwo(width, wrap)) {
            isPowerOfTwo(height, wrap);
        }
        gl10.glGenTextures(1, textureIds, 0);
        gl10.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        setTextureParameters(gl10, filter, wrap);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError(gl10);
    }

    /**
     * GL pointer calls need direct buffers; 4 bytes per float, in native order.
     */
    public static FloatBuffer allocateFloatBuffer(int sizeInFloats) {
        return ByteBuffer.allocateDirect(sizeInFloats * 4).order(byteOrder).asFloatBuffer();
    }

    /**
     * Big-endian, so an int 0xRRGGBBAA sits in memory as bytes R, G, B, A, the layout
     * GL_UNSIGNED_BYTE colour pointers read.
     */
    public static IntBuffer allocateIntBuffer(int sizeInInts) {
        return ByteBuffer.allocateDirect(sizeInInts * 4).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
    }
}
