package unnamed;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A batch of textured quads (two triangles each) drawn with one glDrawArrays per flush; RectDrawer
 * and the particle sprites fill its arrays. With colored every vertex carries a colour.
 */
public final class ColorPalette {
    public int textureId;
    public boolean colored;
    /** The texture is bound for this batch; cleared when a new batch starts. */
    public boolean textured;
    public int quadCount;
    public float[] vertices;
    public float[] texCoords;
    public int[] colors;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public IntBuffer colorBuffer;

    public final void flush(GL10 gl) {
        if (quadCount == 0) return;
        if (!textured) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            textured = true;
        }
        // Without per-vertex colours the quads are drawn in opaque white, which leaves the texels as they are.
        GlShapeRenderer.applyRenderState(gl, true, colored, colored ? 0 : -1);
        vertexBuffer.put(vertices, 0, quadCount * 12);
        ((Buffer) vertexBuffer).position(0);
        texCoordBuffer.put(texCoords, 0, quadCount * 12);
        ((Buffer) texCoordBuffer).position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        if (colored) {
            colorBuffer.put(colors, 0, quadCount * 6);
            ((Buffer) colorBuffer).position(0);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
        }
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, quadCount * 6);
        quadCount = 0;
    }
}
