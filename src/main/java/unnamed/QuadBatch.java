package unnamed;

import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A batching renderer that accumulates axis-aligned rectangles (2 triangles each, 6 vertices)
 * and draws each batch with one glDrawArrays(GL_TRIANGLES) call, using glVertexPointer and
 * glColorPointer.
 */
public final class QuadBatch {
    private static final int MAX_QUADS = 1024;
    private static final int VERTS_PER_QUAD = 6;

    public float[] vertices;
    public int[] colors;
    public FloatBuffer vertexBuffer;
    public IntBuffer colorBuffer;
    public int count;         // number of quads accumulated
    public int colorIndex;    // passed to applyRenderState when dirty is false
    public boolean dirty;     // when set, per-vertex colors are uploaded

    public final void addQuad(GL10 gl, RectF rect, int color) {
        final float left = rect.left;
        final float top = rect.top;
        final float w = rect.right - left;
        final float h = rect.bottom - top;

        if (vertexBuffer == null) {
            // 2 triangles * 3 vertices * 2 floats * 1024 quads
            vertices = new float[MAX_QUADS * VERTS_PER_QUAD * 2];
            vertexBuffer = GlShapeRenderer.allocateFloatBuffer(vertices.length);
        }

        // Triangle 1: top-left, top-right, bottom-left
        // Triangle 2: top-right, bottom-left, bottom-right
        final int v = count * VERTS_PER_QUAD * 2;
        vertices[v]     = left;         vertices[v + 1]  = top;
        vertices[v + 2] = left + w;     vertices[v + 3]  = top;
        vertices[v + 4] = left;         vertices[v + 5]  = top + h;

        vertices[v + 6] = left + w;     vertices[v + 7]  = top;
        vertices[v + 8] = left;         vertices[v + 9]  = top + h;
        vertices[v + 10] = left + w;    vertices[v + 11] = top + h;

        // Per-vertex colors in dirty mode
        if (dirty) {
            if (colorBuffer == null) {
                colors = new int[MAX_QUADS * VERTS_PER_QUAD];
                colorBuffer = GlShapeRenderer.allocateIntBuffer(colors.length);
            }
            final int rgba = GlShapeRenderer.argbToRgba(color);
            final int c = count * VERTS_PER_QUAD;
            for (int i = 0; i < VERTS_PER_QUAD; ++i)
                colors[c + i] = rgba;
        }

        if (++count >= MAX_QUADS)
            flush(gl);
    }

    public final void flush(GL10 gl) {
        if (count == 0)
            return;

        GlShapeRenderer.applyRenderState(gl, false, dirty, dirty ? 0 : colorIndex);

        // Upload vertices
        vertexBuffer.put(vertices, 0, count * VERTS_PER_QUAD * 2);
        ((Buffer) vertexBuffer).position(0);

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

        if (dirty) {
            colorBuffer.put(colors, 0, count * VERTS_PER_QUAD);
            ((Buffer) colorBuffer).position(0);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
        }

        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count * VERTS_PER_QUAD);
        count = 0;
    }
}
