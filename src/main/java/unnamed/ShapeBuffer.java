/*
 * Owns one OpenGL ES texture built from a bitmap and draws it on screen-space quads. uploadBitmap
 * or loadResource must run first: it replaces any earlier texture, pads the bitmap to the rounded
 * texture size and records both image and texture sizes, which the draw methods use to keep
 * texture coordinates inside the real image. Both draw methods share lazily allocated vertex and
 * coordinate arrays and buffers that every call rewrites, so draws must not overlap. A texture
 * name of 0 means nothing is loaded.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.TextView;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ShapeBuffer {
	/**
	 * One-element array holding the GL texture name.
	 */
	public Object textureId;  // int[]
	public int width, height;
	public int textureWidth, textureHeight;
	// Shared slots: buffers and arrays while drawing, a label and its source in showSizeLabel().
	public Object vertexBuffer, texCoordBuffer;
	public Object vertices, texCoords;

	public ShapeBuffer() {
		textureId = new int[1];
	}

	public void loadResource(GL10 gl, Context context, int resourceId) {
		Resources res = context.getResources();
		final Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId);
		uploadBitmap(gl, bitmap, true);
		// Recycled once the upload has made the texture from it.
		bitmap.recycle();
	}

	public void uploadBitmap(GL10 gl, Bitmap bitmap, boolean recycleOriginal) {
		final int[] textures = (int[]) textureId;

		// Deletes the earlier texture first so repeated uploads don't leave old GL textures
		// behind.
		if (textures[0] != 0) {
			gl.glDeleteTextures(1, textures, 0);
			textures[0] = 0;
		}

		width = bitmap.getWidth();
		height = bitmap.getHeight();
		textureWidth = GlShapeRenderer.roundUpToPowerOfTwo(width, false, false);
		textureHeight = GlShapeRenderer.roundUpToPowerOfTwo(height, false, false);

		final Bitmap origBitmap = bitmap;

		// A bitmap whose size changes on rounding is drawn at the top-left of a transparent bitmap
		// of the texture size; draws scale coordinates by width / textureWidth, so the padding is
		// not sampled.
		if (textureWidth != width || textureHeight != height) {
			final Bitmap texBitmap = Bitmap.createBitmap(textureWidth, textureHeight, bitmap.getConfig());
			texBitmap.eraseColor(0);
			final Canvas c = new Canvas(texBitmap);
			c.drawBitmap(bitmap, 0, 0, null);
			bitmap = texBitmap;
		}

		GlShapeRenderer.loadTexture(gl, textures, bitmap, recycleOriginal, false);

		// Only the padded copy made here is recycled.
		if (origBitmap != bitmap) {
			bitmap.recycle();
		}
	}

	/**
	 * Forgets the texture name without deleting it, so isLoaded turns false and the next upload
	 * skips glDeleteTextures.
	 */
	public void invalidate() {
		((int[]) textureId)[0] = 0;
	}

	public void drawRegion(GL10 gl, float x, float y, float width, float height, boolean hasColor, int color) {
		// Without a tint the color passed is opaque white, 0xFFFFFFFF.
		GlShapeRenderer.applyRenderState(gl, true, false, hasColor ? color : 0xFFFFFFFF);

		// The first draw allocates two 8-float arrays and matching buffers for four 2D corners;
		// later draws reuse them.
		if (vertexBuffer == null) {
			vertices = new float[2 * 4];
			texCoords = new float[2 * 4];
			vertexBuffer = GlShapeRenderer.allocateFloatBuffer(((float[]) vertices).length);
			texCoordBuffer = GlShapeRenderer.allocateFloatBuffer(((float[]) texCoords).length);
		}

		final float x2 = x + width;
		final float y2 = y + height;
		// E.g. a 100-pixel-wide image in a 128-wide texture gives texX2 = 0.78125, so the quad
		// shows only the real image.
		final float texX2 = (float) this.width / textureWidth;
		final float texY2 = (float) this.height / textureHeight;

		final float[] vertexArray = (float[]) vertices;
		// Corner order top-left, top-right, bottom-left, bottom-right lets the four-vertex
		// triangle strip cover the rectangle with two triangles.
		vertexArray[0] = x; vertexArray[1] = y;
		vertexArray[2] = x2; vertexArray[3] = y;
		vertexArray[4] = x; vertexArray[5] = y2;
		vertexArray[6] = x2; vertexArray[7] = y2;

		final float[] texCoordArray = (float[]) texCoords;
		texCoordArray[0] = 0; texCoordArray[1] = 0;
		texCoordArray[2] = texX2; texCoordArray[3] = 0;
		texCoordArray[4] = 0; texCoordArray[5] = texY2;
		texCoordArray[6] = texX2; texCoordArray[7] = texY2;

		// After binding, the arrays are copied into the buffers and rewound to position 0 so GL
		// reads from the start.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, ((int[]) textureId)[0]);
		((FloatBuffer) vertexBuffer).put(vertexArray, 0, vertexArray.length).position(0);
		((FloatBuffer) texCoordBuffer).put(texCoordArray, 0, texCoordArray.length).position(0);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, (FloatBuffer) vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, (FloatBuffer) texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void drawRect(GL10 gl, RectF rect) {
		// Converts the RectF to origin plus size; drawTintedRect does the same with a tint.
		drawRegion(gl, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, false, 0);
	}

	public void drawTintedRect(GL10 gl, RectF rect, int tint) {
		drawRegion(gl, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, true, tint);
	}

	public void drawTexturedRegion(GL10 gl, float x, float y, float width, float height, float texLeft, float texTop, float texRight, float texBottom, int tint) {
		// Unlike drawRegion, the tint is always applied as given.
		GlShapeRenderer.applyRenderState(gl, true, false, tint);

		if (vertexBuffer == null) {
			vertices = new float[2 * 4];
			texCoords = new float[2 * 4];
			vertexBuffer = GlShapeRenderer.allocateFloatBuffer(((float[]) vertices).length);
			texCoordBuffer = GlShapeRenderer.allocateFloatBuffer(((float[]) texCoords).length);
		}

		final float x2 = x + width;
		final float y2 = y + height;

		final float texU = (float) this.width / textureWidth;
		final float texV = (float) this.height / textureHeight;

		// texLeft to texBottom are fractions of the real image scaled into the padded texture,
		// e.g. 0.5 on a 100-wide image in a 128 texture gives 0.390625.
		final float texX1 = texLeft * texU;
		final float texX2 = texRight * texU;
		final float texY1 = texTop * texV;
		final float texY2 = texBottom * texV;

		final float[] vertexArray = (float[]) vertices;
		vertexArray[0] = x; vertexArray[1] = y;
		vertexArray[2] = x2; vertexArray[3] = y;
		vertexArray[4] = x; vertexArray[5] = y2;
		vertexArray[6] = x2; vertexArray[7] = y2;

		final float[] texCoordArray = (float[]) texCoords;
		texCoordArray[0] = texX1; texCoordArray[1] = texY1;
		texCoordArray[2] = texX2; texCoordArray[3] = texY1;
		texCoordArray[4] = texX1; texCoordArray[5] = texY2;
		texCoordArray[6] = texX2; texCoordArray[7] = texY2;

		gl.glBindTexture(GL10.GL_TEXTURE_2D, ((int[]) textureId)[0]);
		((FloatBuffer) vertexBuffer).put(vertexArray, 0, vertexArray.length).position(0);
		((FloatBuffer) texCoordBuffer).put(texCoordArray, 0, texCoordArray.length).position(0);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, (FloatBuffer) vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, (FloatBuffer) texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public boolean isLoaded() {
		return ((int[]) textureId)[0] != 0;
	}

	public void showSizeLabel() {
		final TextView label = (TextView) vertices;
		// E.g. width 10, span length 3 and height 20 give the text "30\n10 / 20".
		final int px = width * ((TextSpan) vertexBuffer).getLength();
		label.setText(String.valueOf(px) + "\n" + width + " / " + height);
	}

	/**
	 * Leaves textureId and every slot null, unlike the no-argument constructor.
	 */
	public ShapeBuffer(int unused) {}
}
