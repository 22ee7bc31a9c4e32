package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import com.mimeno.jcross.GA;
import java.util.ArrayList;
import java.util.HashMap;
import javax.microedition.khronos.opengles.GL10;

// -----------------------------------------------------------------------------
//  Crossword board renderer.
//
//  Renders the board, its cell shapes, line runs and particle sprites
//  with OpenGL ES.
// -----------------------------------------------------------------------------
public final class CrosswordRenderer implements GLSurfaceView.Renderer
{
	public int             entryCount;
	public boolean         forceDraw;
	public Bitmap          boardBitmap;
	public float           cellWidth;
	public GlBitmapTexture activeTexture;
	public float           cellHeight;
	public boolean         blendEnabled;
	public boolean         premultiplyAlpha;
	/**
	 * firstCell and firstRow are inclusive and lastCell and lastRow are exclusive in the
	 * visibility check below.
	 */
	public int             firstCell;
	public int             firstRow;
	public int             lastCell;
	public int             lastRow;

	public final RendererHost    config;
	public final Object          bufferLock;
	public final Object          drawLock;
	public final GlTextSheet     primarySheet;
	public final GlTextSheet     secondarySheet;
	public final GlBitmapTexture cellsTexture;
	public final GlBitmapTexture quadSheetTexture;
	public final GlBitmapTexture lineSheetTexture;
	public final GlBitmapTexture cursorTexture;
	public final GlBitmapTexture cursorNormalTexture;
	public final GlBitmapTexture visibleLetterTexture;
	public final GlBitmapTexture borderTexture;
	public final GlBitmapTexture clueAnchorTexture;
	public final GlBitmapTexture backTexture;

	public Pen activeScroll;

	public final ColorPalette batch;
	public final ShapeBatch   bufferHolder;
	public final ArrayList    pendingDraws;
	public final HashMap      cache;

	public volatile BoardSnapshot board;

	public final RectF cellRect;

	// -----------------------------------------------------------------------------
	//  Renders the particle sprites of the specified group, scaled by the board scale.
	// -----------------------------------------------------------------------------

	public final void drawSprites(GL10 gl, int particleGroupId)
	{
		float scaleValue = board.clueFontSize;

		for (int typeIndex = 0; typeIndex < board.symbolStates.length; typeIndex++)
		{
			// The index into symbolStates is also used for GA.PARTICLE_TYPES, so both arrays must
			// be in the same order.
			ParticleType type = GA.PARTICLE_TYPES[typeIndex];

			if (type.typeId != particleGroupId)
				continue;

			CellGroup group = board.symbolStates[typeIndex];

			if (group.count == 0)
				continue;

			int resourceId = type.resourceId;
			IntArrayState texture = (IntArrayState) cache.get(resourceId);

			// Create texture if not created.

			if (texture == null)
			{
				texture = new IntArrayState();
				int[] textureId = new int[1];
				texture.values = textureId;

				Bitmap bitmap = BitmapFactory.decodeResource(config.context.getResources(), resourceId);

				// Delete texture if it is loaded.

				if (textureId[0] != 0)
				{
					gl.glDeleteTextures(1, textureId, 0);
					textureId[0] = 0;
				}

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				texture.offset = GlShapeRenderer.roundUpToPowerOfTwo(width, false, false);
				texture.length = GlShapeRenderer.roundUpToPowerOfTwo(height, false, false);

				Bitmap scaledBitmap = null;
				Bitmap textureBitmap;

				if (texture.offset == width && texture.length == height)
				{
					textureBitmap = bitmap;
				}
				else
				{
					// Stretch to the power-of-two size.

					scaledBitmap = Bitmap.createBitmap(texture.offset, texture.length, bitmap.getConfig());
					new Canvas(scaledBitmap).drawBitmap(bitmap, null, new Rect(0, 0, texture.offset, texture.length), null);
					textureBitmap = scaledBitmap;
				}

				// The upload must happen before the bitmaps are recycled below.
				GlShapeRenderer.loadTexture(gl, textureId, textureBitmap, true, false);

				// Clean-up.

				if (scaledBitmap != null)
					scaledBitmap.recycle();

				bitmap.recycle();
				// Textures are cached by resource id, so each resource is decoded and uploaded
				// only once.
				cache.put(resourceId, texture);
			}

			boolean drawCalled = false;

			for (int sparkIndex = 0; sparkIndex < group.count; sparkIndex++)
			{
				Spark spark = (Spark) group.sparks.get(sparkIndex);
				float progress = spark.progress;

				if (progress > type.maxProgress)
					continue;

				// Calculate alpha.

				float openness = 1f - type.fadeRate * progress;
				int alpha;

				if (type.pulsing)
				{
					if (openness > 1f)
						openness = 1f;

					float phase = spark.phase;

					// The spark fades in over 0.2 after its phase; before the phase the value is
					// negative, clamps to 0 and the spark is skipped.
					if (progress < .2f + phase)
						alpha = CommonUtils.clampInt((int) ((progress - phase) * 5f * 255f), 0, type.maxAlpha);
					else
						alpha = CommonUtils.clampInt((int) (2f * openness * type.alphaScale), 0, type.maxAlpha);
				}
				else
				{
					// A triangle peaking at openness 0.5, e.g. openness 0.25 gives half of
					// alphaScale; openness below 0 or above 1 clamps to 0.
					alpha = CommonUtils.clampInt((int) ((openness < .5f ? 2f * openness : 2f * (1f - openness)) * type.alphaScale), 0, type.maxAlpha);
				}

				if (alpha == 0)
					continue;

				// GL state and the batch are set up only for types with at least one visible
				// spark, so fully faded types issue no calls.
				if (!drawCalled)
				{
					// Configure blending mode.

					gl.glBlendFunc(GL10.GL_ONE, type.additive ? GL10.GL_ONE : GL10.GL_ONE_MINUS_SRC_ALPHA);

					// Start loading.

					int[] textureIds = texture.values;
					batch.textureId = textureIds == null ? 0 : textureIds[0];
					batch.colored = true;
					batch.textured = false;
					batch.quadCount = 0;
					drawCalled = true;
				}

				// Grow.

				float size = spark.size;
				float halfWidth;
				float halfHeight;

				if (type.wobble)
				{
					halfWidth = ((openness < .25f ? openness * 4f : 1f) * type.sizeDelta + 1f) * size * scaleValue;
					// Wobbling sprites have a fixed height and widen over the first quarter of
					// openness.
					halfHeight = 25f * scaleValue;
				}
				else
				{
					halfWidth = (openness * type.sizeDelta + 1f) * size * scaleValue;
					halfHeight = halfWidth;
				}

				// Degrees to radians.

				float rotation = spark.angle * 0.01745329f;
				float centerX = spark.x * scaleValue;
				float centerY = spark.y * scaleValue;
				int particleColor = CommonUtils.spreadByte(alpha);

				// Allocate quad buffer.

				if (batch.vertexBuffer == null)
				{
					// 1024 quads, each of 6 vertices with 2 coordinates, gives 12 floats per quad.
					batch.vertices = new float[12 * 1024];
					batch.texCoords = new float[12 * 1024];
					batch.vertexBuffer = GlShapeRenderer.allocateFloatBuffer(12 * 1024);
					batch.texCoordBuffer = GlShapeRenderer.allocateFloatBuffer(batch.texCoords.length);
				}

				// Fill the two triangles of the quad.

				int offset = batch.quadCount * 12;

				if (rotation == 0f)
				{
					float left = centerX - halfWidth;
					float top = centerY - halfHeight;
					float right = centerX + halfWidth;
					float bottom = centerY + halfHeight;
					float[] vertices = batch.vertices;

					// Two triangles: top-left, top-right, bottom-left, then top-right,
					// bottom-left, bottom-right.
					vertices[offset] = left;
					vertices[offset + 1] = top;
					vertices[offset + 2] = right;
					vertices[offset + 3] = top;
					vertices[offset + 4] = left;
					vertices[offset + 5] = bottom;
					vertices[offset + 6] = right;
					vertices[offset + 7] = top;
					vertices[offset + 8] = left;
					vertices[offset + 9] = bottom;
					vertices[offset + 10] = right;
					vertices[offset + 11] = bottom;
				}
				else
				{
					float sin = (float) Math.sin(rotation);
					float cos = (float) Math.cos(rotation);

					// Rotate the corners around the center.

					float negWidth = -halfWidth;
					// A corner offset (dx, dy) maps to (cx + dx cos - dy sin, cy + dx sin + dy
					// cos).
					float leftX = cos * negWidth + centerX;
					float negHeight = -halfHeight;
					float sinNegHeight = sin * negHeight;
					float topLeftX = leftX - sinNegHeight;
					float topY = negHeight * cos + centerY;
					float sinNegWidth = negWidth * sin;
					float topLeftY = topY + sinNegWidth;
					float rightX = cos * halfWidth + centerX;
					float topRightX = rightX - sinNegHeight;
					float sinWidth = halfWidth * sin;
					float topRightY = topY + sinWidth;
					float sinHeight = sin * halfHeight;
					float bottomLeftX = leftX - sinHeight;
					float bottomY = cos * halfHeight + centerY;
					float bottomLeftY = sinNegWidth + bottomY;
					float bottomRightX = rightX - sinHeight;
					float bottomRightY = bottomY + sinWidth;
					float[] vertices = batch.vertices;

					vertices[offset] = topLeftX;
					vertices[offset + 1] = topLeftY;
					vertices[offset + 2] = topRightX;
					vertices[offset + 3] = topRightY;
					vertices[offset + 4] = bottomLeftX;
					vertices[offset + 5] = bottomLeftY;
					vertices[offset + 6] = topRightX;
					vertices[offset + 7] = topRightY;
					vertices[offset + 8] = bottomLeftX;
					vertices[offset + 9] = bottomLeftY;
					vertices[offset + 10] = bottomRightX;
					vertices[offset + 11] = bottomRightY;
				}

				// Set all 6 vertices' texcoords.

				float[] texCoords = batch.texCoords;
				// The whole texture maps onto the quad, in the same vertex order as above.
				texCoords[offset] = 0f;
				texCoords[offset + 1] = 0f;
				texCoords[offset + 2] = 1f;
				texCoords[offset + 3] = 0f;
				texCoords[offset + 4] = 0f;
				texCoords[offset + 5] = 1f;
				texCoords[offset + 6] = 1f;
				texCoords[offset + 7] = 0f;
				texCoords[offset + 8] = 0f;
				texCoords[offset + 9] = 1f;
				texCoords[offset + 10] = 1f;
				texCoords[offset + 11] = 1f;

				if (batch.colored)
				{
					if (batch.colorBuffer == null)
					{
						// One packed color per vertex, 6 per quad.
						batch.colors = new int[6 * 1024];
						batch.colorBuffer = GlShapeRenderer.allocateIntBuffer(6 * 1024);
					}

					int rgba = GlShapeRenderer.argbToRgba(particleColor);

					// Fill color data to all 6 vertices.

					int colorIndex = batch.quadCount * 6;

					for (int i = 0; i < 6; i++, colorIndex++)
					{
						batch.colors[colorIndex] = rgba;
					}
				}

				// Increase count by one, flush if reached buffer size.

				if (++batch.quadCount >= 1024)
					batch.flush(gl);
			}

			// Flush pending draws.

			if (drawCalled)
				batch.flush(gl);
		}

		// Final restoration.

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	// -----------------------------------------------------------------------------
	//  Renders cell state with optional cross-fade effect.
	// -----------------------------------------------------------------------------

	public final void drawCellState(GL10 gl, CardState state, int squareX, int squareY)
	{
		// Mode 1 or a base-range current state draws the current state alone at full alpha.
		if (state.updateMode != 1 && !CardState.isBaseRange(state.currentState))
		{
			int mode = state.updateMode;
			float currentInset = 0f;
			int previousAlpha;
			float previousInset;

			if (mode != 4)
			{
				if (mode != 5)
				{
					if (mode == 6)
					{
						// Blinking.

						previousAlpha = System.currentTimeMillis() % 800L < 400L ? (state.previousState == -1 ? 160 : 120) : 0;
						previousInset = 0f;
					}
					else
					{
						float time = state.transitionDelay;

						if (board.isHidden)
						{
							if (time > .3f)
								previousAlpha = state.updateMode == 3 ? 255 : 128;
							else
								previousAlpha = CommonUtils.clampInt((int) (time * 128f * 3.3333333f), 0, 128);

							// Shrink the shapes by up to half a cell as they fade (0.5 / 255 per step).

							currentInset = 0.0019607844f * previousAlpha;
							// At previousAlpha 255 currentInset is 0.5 per side, so the current
							// shape collapses to nothing.
							previousInset = (255 - previousAlpha) * 0.0019607844f;
						}
						else if (!(time > .3f))
						{
							previousAlpha = CommonUtils.clampInt((int) (time * 255f * 3.3333333f), 0, 255);
							previousInset = 0f;
						}
						else
						{
							previousInset = 0f;
							previousAlpha = 128;
						}
					}
				}
				else
				{
					previousInset = 0f;
					previousAlpha = 128;
				}
			}
			else
			{
				// Pulsing fade.

				previousAlpha = CommonUtils.clampInt((int) ((0.5 - Math.cos(state.transitionDelay * 7.853981633974483) * 0.5) * 255.0), 0, 255);
				previousInset = 0f;
			}

			// A base-range previous state is not drawn, though the current state still fades in.
			if (!CardState.isBaseRange(state.previousState))
				drawCellCode(gl, state.previousState, squareX, squareY, previousAlpha, previousInset);

			// The two layers get alphas that sum to 255, so the cell does not flash brighter
			// mid-fade.
			drawCellCode(gl, state.currentState, squareX, squareY, 255 - previousAlpha, currentInset);
			return;
		}

		drawCellCode(gl, state.currentState, squareX, squareY, 255, 0f);
	}

	// -----------------------------------------------------------------------------
	//  Renders cell code; line codes are queued as line runs instead.
	// -----------------------------------------------------------------------------

	public final void drawCellCode(GL10 gl, int code, int squareX, int squareY, int alphaParam, float specialAlpha)
	{
		boolean forced = forceDraw;

		// Quick-reject.

		if (code == -1 && !forced)
			return;

		// Get rendered alpha.

		int localAlpha = alphaParam;

		if (blendEnabled)
			localAlpha = board.cellPadding * localAlpha / 255;

		if (localAlpha == 0)
			return;

		int opacity = -15198184;
		boolean vertical = false;
		int type;

		// Convert logical code to drawable shape.

		if (code == 0)
		{
			if (board.isCircled)
			{
				if (forced)
					opacity = board.wordStarts[0];
			}
			else
			{
				opacity = board.monoColor;
			}

			type = 1;
		}
		else if (code == -30)
		{
			if (board.isCircled)
			{
				if (forced)
					opacity = board.wordStarts[0];
			}
			else
			{
				opacity = board.monoColor;
			}

			type = 2;
		}
		else
		{
			if (code <= -33)
			{
				// Line codes: queue up to two runs, one per direction.

				for (int pass = 0; pass < 2; pass++)
				{
					boolean negative;
					int lineType;

					// Codes of -41 and below carry two directions: pass 0 queues the positive one
					// and pass 1 the negative one, and isMidRange picks horizontal over vertical.
					if (code <= -41)
					{
						if (pass == 0)
						{
							if (CardState.isMidRange(code))
							{
								negative = false;
								lineType = -33;
							}
							else
							{
								negative = false;
								vertical = true;
								lineType = -37;
							}
						}
						else if (CardState.isMidRange(code))
						{
							negative = true;
							lineType = -35;
						}
						else
						{
							vertical = true;
							negative = true;
							lineType = -39;
						}
					}
					else
					{
						// Single direction, do a single round.

						if (pass == 1)
							return;

						// Odd codes end a run and even codes continue it, so an even code maps to
						// its odd partner, e.g. -36 becomes -35.
						if ((code & 1) == 0)
							lineType = code + 1;
						else
							lineType = code;

						if (lineType == -35)
						{
							negative = true;
						}
						else if (lineType == -37)
						{
							negative = false;
							vertical = true;
						}
						else if (lineType == -39)
						{
							vertical = true;
							negative = true;
						}
						else
						{
							negative = false;
						}
					}

					int stepX;
					int stepY;

					if (vertical)
					{
						stepY = negative ? -1 : 1;
						stepX = 0;
					}
					else
					{
						stepX = negative ? -1 : 1;
						stepY = 0;
					}

					// The cell one step backward.

					int prevX = squareX - stepX;
					int prevY = squareY - stepY;

					addRun:
					{
						boolean continued;

						// A visible previous cell that continues this line already walked forward
						// over this cell and queued the run, so queuing it again would draw it
						// twice.
						if (prevX >= firstCell && prevX < lastCell && prevY >= firstRow && prevY < lastRow)
						{
							// A visible previous cell already queued this run.

							int nodeType = board.getCellValue(prevX, prevY);

							if (lineType == -33 && (nodeType == -34 || nodeType == -43 || nodeType == -44)
									|| lineType == -35 && (nodeType == -36 || nodeType == -42 || nodeType == -44)
									|| lineType == -37 && (nodeType == -38 || nodeType == -47 || nodeType == -48)
									|| lineType == -39 && (nodeType == -40 || nodeType == -46 || nodeType == -48))
							{
								break addRun;
							}

							continued = false;
						}
						else if (prevX >= 0 && prevX < board.gridStride && prevY >= 0 && prevY < board.cols)
						{
							int nodeType = board.getCellValue(prevX, prevY);

							continued = lineType == -33 && (nodeType == -34 || nodeType == -43 || nodeType == -44)
									|| lineType == -35 && (nodeType == -36 || nodeType == -42 || nodeType == -44)
									|| lineType == -37 && (nodeType == -38 || nodeType == -47 || nodeType == -48)
									|| lineType == -39 && (nodeType == -40 || nodeType == -46 || nodeType == -48);
						}
						else
						{
							continued = false;
						}

						// Walk forward while the line continues.

						int targetX = squareX;
						int targetY = squareY;
						int runLength = 0;

						while (true)
						{
							int nodeType;

							if (runLength == 0)
								nodeType = code;
							else
								nodeType = board.getCellValue(targetX, targetY);

							if (lineType == -33 && (nodeType == -34 || nodeType == -43 || nodeType == -44)
									|| lineType == -35 && (nodeType == -36 || nodeType == -42 || nodeType == -44)
									|| lineType == -37 && (nodeType == -38 || nodeType == -47 || nodeType == -48)
									|| lineType == -39 && (nodeType == -40 || nodeType == -46 || nodeType == -48))
							{
								runLength++;
								targetX += stepX;
								targetY += stepY;

								// Go on while inside the grid and the visible area.

								if (vertical ? negative ? targetY >= 0 && targetY >= firstRow - 1 : targetY < board.cols && targetY <= lastRow
										: negative ? targetX >= 0 && targetX >= firstCell - 1 : targetX < board.gridStride && targetX <= lastCell)
								{
									continue;
								}
							}
							else if (lineType == -33 && (nodeType == -33 || nodeType == -41 || nodeType == -42)
									|| lineType == -35 && (nodeType == -35 || nodeType == -41 || nodeType == -43)
									|| lineType == -37 && (nodeType == -37 || nodeType == -45 || nodeType == -46)
									|| lineType == -39 && (nodeType == -39 || nodeType == -45 || nodeType == -47))
							{
								// Line end.

								runLength++;
							}

							// If this line is valid - add to draw list.

							if (runLength > 0)
							{
								// Reuse a queued item if there is one.

								ButtonState entry;

								// Entries beyond entryCount are reused and overwritten field by
								// field, so every field must be set here.
								if (entryCount < pendingDraws.size())
								{
									entry = (ButtonState) pendingDraws.get(entryCount);
								}
								else
								{
									entry = new ButtonState();
									pendingDraws.add(entry);
								}

								entryCount++;
								entry.vertical = vertical;
								entry.negative = negative;
								entry.continued = continued;
								entry.active = true;

								// Store the position of the last cell of the run.

								int last = runLength - 1;
								// The run is anchored at its far end, e.g. squareX 3, stepX -1 and
								// runLength 4 give startX 0.
								entry.startX = stepX * last + squareX;
								entry.startY = stepY * last + squareY;

								// Store the length and color of the line.

								entry.length = runLength;
								BoardSnapshot snapshot = board;
								// Only the low 24 bits of the board color are kept, and localAlpha
								// fills the top byte, e.g. alpha 128 gives 0x80.
								entry.color = (negative ? snapshot.viewWidthPx : snapshot.gridHeightPx) & 0xFFFFFF | localAlpha << 24;
							}

							break;
						}
					}

					// Pass 0 may set vertical, and the mid-range branch of pass 1 never clears it,
					// so it must be reset here.
					vertical = false;
				}

				return;
			}

			if (code <= -24)
			{
				// This maps -24 to shape 3 and -25 to shape 4; -30 is handled earlier and never
				// reaches here.
				type = -21 - code;

				if (code == -24)
				{
					opacity = board.gridHeightPx;
				}
				else if (code == -25)
				{
					opacity = board.viewWidthPx;
				}
				else if (board.isCircled)
				{
					if (forced)
						opacity = board.wordStarts[0];
				}
				else
				{
					opacity = board.monoColor;
				}
			}
			else if (code <= -2)
			{
				if (board.isCircled)
				{
					// Code -2 uses word color 1; an index past the end of wordStarts falls back to
					// 0.
					int n = -1 - code;

					if (n >= board.wordStarts.length)
						n = 0;

					opacity = board.wordStarts[n];
				}
				else
				{
					opacity = board.monoColor;
				}

				type = 9;
			}
			else if (code >= 1)
			{
				if (board.isCircled)
				{
					int n = code >= board.wordStarts.length ? 0 : code;
					opacity = board.wordStarts[n];
				}
				else
				{
					opacity = board.monoColor;
				}

				type = 0;
			}
			else
			{
				if (code != -1)
					return;

				opacity = board.wordStarts[0];
				type = 11;
			}
		}

		// Calculate cell-bounds.

		float width = cellWidth;
		float left = cellRect.left = squareX * width;
		float height = cellHeight;
		float top = cellRect.top = squareY * height;
		cellRect.right = left + width;
		cellRect.bottom = top + height;

		// Inset the specified amount, this can be zero.

		if (specialAlpha > 0f)
			cellRect.inset(width * specialAlpha, height * specialAlpha);

		// Without premultiplying, the alpha byte replaces the top byte of the color.
		int color = premultiplyAlpha ? CommonUtils.premultiplyColor(opacity, localAlpha) : localAlpha << 24 | opacity & 0xFFFFFF;

		bufferHolder.drawRect(gl, type, cellRect, color);
	}

	// -----------------------------------------------------------------------------
	//  Renders cell fill with optional cross-fade effect.
	// -----------------------------------------------------------------------------

	public final void drawCellPair(GL10 gl, CardState state, int squareX, int squareY, int color)
	{
		int mode = state.updateMode;

		if (mode == 1)
		{
			drawCellFill(gl, state.currentState, squareX, squareY, color, 255);
			return;
		}

		int previousAlpha;

		if (mode == 5)
		{
			previousAlpha = 128;
		}
		else
		{
			float time = state.transitionDelay;

			// After 0.3 s the previous fill stays at 192; before that it ramps, e.g. time 0.15
			// gives 127.
			if (time > .3f)
				previousAlpha = 192;
			else
				previousAlpha = CommonUtils.clampInt((int) (time * 255f * 3.3333333f), 0, 255);
		}

		drawCellFill(gl, state.previousState, squareX, squareY, color, previousAlpha);
		drawCellFill(gl, state.currentState, squareX, squareY, color, 255 - previousAlpha);
	}

	// -----------------------------------------------------------------------------
	//  Fills the cell with the specified color, only for code 0.
	// -----------------------------------------------------------------------------

	public final void drawCellFill(GL10 gl, int code, int squareX, int squareY, int color, int opacity)
	{
		// Only code 0 is filled, as shape 10.
		if (code != -1 && opacity != 0 && code == 0)
		{
			setCellBounds(squareX, squareY);

			int argb = premultiplyAlpha ? CommonUtils.premultiplyColor(color, opacity) : opacity << 24 | 0xFFFFFF & color;

			bufferHolder.drawRect(gl, 10, cellRect, argb);
		}
	}
}
