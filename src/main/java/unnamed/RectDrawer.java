/*
 * Appends textured quads to a batch held in a shared ColorPalette and hands the batch to its flush
 * method once it fills. drawRect maps a tile number to a horizontal slice of a single-row texture
 * strip. It then writes two triangles' positions and texture coordinates, optionally one color per
 * vertex, and advances quadCount.
 */
package unnamed;

import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

public final class RectDrawer {
    public int[] vertexIndices;
    public int textureWidth;
    public int textureHeight;
    public int tileWidth;
    public int tileHeight;
    public int tileCount;
    public ColorPalette buffer;

    public final void drawRect(GL10 gl, int tileNum, RectF m, int carouselOption) {

        float left = m.left;
        float right = m.right;
        float top = m.top;
        float bottom = m.bottom;

        // An out-of-range tile number falls back to the first tile.
        if (tileNum < 0 || tileNum >= tileCount)
            tileNum = 0;

        // The tile offset is multiplied as integers before the float division: with tileWidth 32,
        // textureWidth 256 and tile 3, uStart is 96/256 = 0.375 and uEnd is 0.5.
        float uStart = tileNum * tileWidth / (float) textureWidth;
        float uEnd = (tileWidth) / (float) textureWidth + uStart;
        float vStart = 0;
        float vEnd = (float) tileHeight / textureHeight + vStart;

        ColorPalette drops = buffer;
        // The arrays are allocated lazily on first use, 12288 floats each, which is 1024 quads of
        // 12 floats.
        if (drops.vertexBuffer == null) {
            drops.vertices = new float[12288];
            drops.texCoords = new float[12288];
            drops.vertexBuffer = GlShapeRenderer.allocateFloatBuffer(12288);
            drops.texCoordBuffer = GlShapeRenderer.allocateFloatBuffer(drops.texCoords.length);
        }

        // Each quad takes 12 floats (6 vertices of x and y), so quad n starts at 12n in both
        // arrays.
        int offset = 12 * drops.quadCount;
        int i = offset;

        float[] vertices = drops.vertices;

        // The two triangles share the top-right to bottom-left diagonal.
        vertices[i++] = left;
        vertices[i++] = top;
        vertices[i++] = right;
        vertices[i++] = top;
        vertices[i++] = left;
        vertices[i++] = bottom;
        vertices[i++] = right;
        vertices[i++] = top;
        vertices[i++] = left;
        vertices[i++] = bottom;
        vertices[i++] = right;
        vertices[i++] = bottom;

        i = offset;
        float[] uv = drops.texCoords;
        uv[i++] = uStart;
        uv[i++] = 0;
        uv[i++] = uEnd;
        uv[i++] = 0;
        uv[i++] = uStart;
        uv[i++] = vEnd;
        uv[i++] = uEnd;
        uv[i++] = 0;
        uv[i++] = uStart;
        uv[i++] = vEnd;
        uv[i++] = uEnd;
        uv[i++] = vEnd;

        if (drops.colored) {
            if (drops.colorBuffer == null) {
                drops.colors = new int[6144];
                drops.colorBuffer = GlShapeRenderer.allocateIntBuffer(6144);
            }
            // The ARGB color is converted to RGBA and written once per vertex, at 6 ints per quad.
            carouselOption = GlShapeRenderer.argbToRgba(carouselOption);
            int indv = 6 * drops.quadCount;
            for (i = 0; i < 6; i++)
                drops.colors[indv++] = carouselOption;
        }

        drops.quadCount++;

        // At 1024 quads the arrays are full (1024 × 12 = 12288 floats), so the batch is flushed.
        if (drops.quadCount >= 1024)
            drops.flush(gl);
    }
}
