package unnamed;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import javax.microedition.khronos.opengles.GL10;

public final class CrosswordRenderer implements GLSurfaceView.Renderer {
    public int activeCount;
    public float animationProgress;
    public final FrameTimer frameTimer;
    public final GlBitmapTexture borderTexture;
    public final GlBitmapTexture alignBarTexture;
    public final GlBitmapTexture alignBarVertTexture;
    public final Pen boldTextTexture;
    public final ScaledPosition[] cellRenderers;
    public volatile BoardSnapshot board;
    public final RectF bitmapRect;
    public final float density;

    /**
     * Draws a marker frame into the given area. With isAnimated a glowing rounded rectangle with an
     * arrow is drawn; otherwise a faded glow fill followed by a faded stroke.
     *
     * @param markerRect     the area to draw in
     * @param isRowCol       true if row, false if column
     * @param isActiveMarker was this frame marked active
     * @param isAnimated     was this frame animated
     */
    public final void drawRoundedFrame(final GL10 gl, final RectF markerRect, final boolean isRowCol, final boolean isActiveMarker,
                                       final boolean isAnimated) {
        // The corner radius is 20% of marginRight, e.g. 4 for a margin of 20.
        float corner = board.marginRight * 0.2F;
        final int color = isActiveMarker ? -1996955520 : -2140634881;
        final int colorFade = isActiveMarker ? -2004847550 : -2009841537;
        bitmapRect.set(markerRect);
        // Column markers start below marginBottom only when the board has a border and is not
        // reversed.
        if (!isRowCol && board.hasBorder && !board.isReversed) {
            bitmapRect.top += board.marginBottom;
        }

        if (isAnimated) {
            GlDraw.drawRoundRectWithGlow(gl, bitmapRect, corner, color, density * 0.8F, colorFade);

            // Shrink the area along the marker's direction to the arrow size
            final float expectedWidth = board.marginRight * 3.0F;
            // For example, marginRight 20 gives a target of 60, so a row area 100 wide is inset by
            // 20 on each side. An area already no longer than the target is left as is.
            if (isRowCol) {
                final float expectedWidthDiff = bitmapRect.width() - expectedWidth;
                if (expectedWidthDiff > 0.0F) {
                    bitmapRect.inset(expectedWidthDiff * 0.5F, 0.0F);
                }
            } else {
                final float expectedWidthDiff = bitmapRect.height() - expectedWidth;
                if (expectedWidthDiff > 0.0F) {
                    bitmapRect.inset(0.0F, expectedWidthDiff * 0.5F);
                }
            }

            // arrowR is the same object as bitmapRect, so the arrow code below overwrites the
            // field; set() resets it at the start of each call.
            final RectF arrowR = bitmapRect;
            if (isActiveMarker) {
                final boolean reversed = isRowCol && board.isReversed;
                final int arrowColor = -2011160544;
                final float width = arrowR.width();
                final float height = arrowR.height();
                if (isRowCol) {
                    final float left = arrowR.left;
                    final float x20 = width * 0.2F + left;
                    final float xMid = (reversed ? 0.45F : 0.55F) * width + left;
                    final float x80 = width * 0.8F + left;
                    final float top = arrowR.top;
                    final float y20 = 0.2F * height + top;
                    final float y35 = 0.35F * height + top;
                    final float y50 = 0.5F * height + top;
                    final float y65 = 0.65F * height + top;
                    final float y80 = height * 0.8F + top;

                    // Arrow head pointing left or right, followed by its shaft
                    if (reversed) {
                        GlDraw.fillTriangle(gl, x80, y50, xMid, y20, xMid, y80, arrowColor);
                        arrowR.left = x20;
                        arrowR.right = xMid;
                    } else {
                        GlDraw.fillTriangle(gl, x20, y50, xMid, y20, xMid, y80, arrowColor);
                        arrowR.left = xMid;
                        arrowR.right = x80;
                    }
                    arrowR.top = y35;
                    arrowR.bottom = y65;
                } else {
                    final float top = arrowR.top;
                    final float y55 = 0.55F * height + top;
                    final float left = arrowR.left;
                    // Arrow head pointing up, shaft below it
                    GlDraw.fillTriangle(gl, 0.5F * width + left, height * 0.2F + top, 0.2F * width + left, y55,
                            width * 0.8F + left, y55, arrowColor);
                    arrowR.left = 0.35F * width + left;
                    arrowR.right = 0.65F * width + left;
                    arrowR.top = y55;
                    arrowR.bottom = height * 0.8F + top;
                }
                GlDraw.fillRect(gl, arrowR, arrowColor);
                return;
            }
            // Inactive markers get the icon instead; only row markers can be reversed.
            drawArrowIcon(gl, arrowR, isRowCol, isRowCol && board.isReversed);
            return;
        }

        // dirX and dirY give the fade direction. Rows run left to right, or right to left when
        // reversed; columns run top to bottom.
        final int dirX;
        if (isRowCol) {
            dirX = board.isReversed ? -1 : 1;
        } else {
            dirX = 0;
        }
        final int dirY = !isRowCol ? 1 : 0;

        final RectF rect = bitmapRect;
        // Clearing the alpha byte keeps the RGB, so the fade runs to a fully transparent version
        // of the same colour.
        final int endColor = color & 0xffffff;
        final float blurRadius = density * 27.0F;
        final FloatBuffer vertexBuffer = GlDraw.vertexBuffer;
        final float width = rect.width();
        final float height = rect.height();

        // Glow fill fading out along the marker's direction
        if (!(width <= 0.0F) && !(height <= 0.0F)) {
            // Too small a blur leaves only the plain rounded fill in the transparent end colour.
            if (blurRadius < 0.1F) {
                GlDraw.fillRoundRect(gl, rect, corner, endColor);
            } else {
                GlDraw.applyRenderState(gl, false, true, 0);
                // The corner radius is capped at half the shorter side; for example, a 40 × 12
                // rect with corner 8 uses radius 6.
                float radius = Math.min(width, height) * 0.5F;
                if (!(corner > radius)) {
                    radius = corner;
                }
                // Nine start-cap pairs, one optional middle pair and nine end-cap pairs give 19 ×
                // 2 = 38 vertices. Without the middle pair only the first 36 are drawn, though the
                // arrays keep their 76-float size.
                int vertexCount = 38;
                if (GlDraw.glowVertexBuffer == null) {
                    GlDraw.glowVertices = new float[76];
                    GlDraw.glowColors = new int[38];
                    GlDraw.glowVertexBuffer = GlDraw.createFloatBuffer(76);
                    GlDraw.glowColorBuffer = GlDraw.createIntBuffer(GlDraw.glowColors.length);
                }
                final int startColor = GlDraw.toGlColor(color);
                final int fadedColor = GlDraw.toGlColor(endColor);
                final float length = (!isRowCol ? height : width) - radius;
                final float straight = length - radius;
                // The middle pair only fits when the fade ends on the straight part, past the
                // start corner and before the end corner.
                final boolean hasMiddle = straight > 0.1F && blurRadius > radius && blurRadius < length;
                final float middleFraction;
                if (hasMiddle) {
                    // The middle pair sits exactly blurRadius from the start edge, where the fade
                    // is complete. Example: width 100, radius 10 and blurRadius 27 give length 90,
                    // straight 80 and middleFraction 17/80 = 0.2125, so the pair lies 10 + 17 = 27
                    // in from the start.
                    middleFraction = (blurRadius - radius) / straight;
                } else {
                    middleFraction = 0.0F;
                    vertexCount = 36;
                }

                final float left = rect.left;
                final float right = rect.right;
                float mirrorScaleX = -1.0F;
                float mirrorScaleY;
                float startX;
                float startY;
                float startMirrorX;
                float startMirrorY;
                float endX;
                float endY;
                float endMirrorX;
                float endMirrorY;
                float angleSign;
                float startAngle;
                float middleX1;
                float middleY1;
                float middleX2;
                float middleY2;
                // Every vertex pair is a point on one long side and its mirror on the other, so
                // the strip fills the frame from the start edge to the end edge. In the row case
                // the mirror flips y about the horizontal centre; in the column case it flips x
                // about the vertical centre.
                if (isRowCol) {
                    middleY1 = rect.top;
                    if (dirX > 0) {
                        startX = left + radius;
                        middleY2 = rect.bottom;
                        middleX2 = straight * middleFraction + startX;
                        startAngle = 3.1415927F;
                        startMirrorY = middleY2 - radius;
                        startY = middleY1 + radius;
                        endX = right - radius;
                        angleSign = -1.0F;
                    } else {
                        startX = right - radius;
                        middleY2 = rect.bottom;
                        middleX2 = startX - straight * middleFraction;
                        startAngle = 0.0F;
                        startMirrorY = middleY2 - radius;
                        startY = middleY1 + radius;
                        endX = left + radius;
                        angleSign = 1.0F;
                    }
                    endMirrorX = endX;
                    endY = startY;
                    endMirrorY = startMirrorY;
                    startMirrorX = startX;
                    mirrorScaleY = -1.0F;
                    mirrorScaleX = 1.0F;
                    middleX1 = middleX2;
                } else {
                    final float top = rect.top;
                    if (dirY > 0) {
                        endX = left + radius;
                        endMirrorX = right - radius;
                        startY = top + radius;
                        endY = rect.bottom - radius;
                        startAngle = 1.5707964F;
                        middleY1 = straight * middleFraction + startY;
                        angleSign = 1.0F;
                    } else {
                        endX = left + radius;
                        endMirrorX = right - radius;
                        startY = rect.bottom - radius;
                        startAngle = 4.712389F;
                        endY = top + radius;
                        middleY1 = startY - straight * middleFraction;
                        angleSign = -1.0F;
                    }
                    startMirrorY = startY;
                    endMirrorY = endY;
                    middleX1 = left;
                    middleX2 = right;
                    startX = endX;
                    startMirrorX = endMirrorX;
                    mirrorScaleY = 1.0F;
                    middleY2 = middleY1;
                }

                // The colour parameter is the distance from the start edge divided by blurRadius.
                // On the start cap that distance is radius × (1 − cos), so with radius 10 and
                // blurRadius 27 the last cap point sits at 10/27 ≈ 0.37.
                final float fadeScale = radius / blurRadius;
                int vi = 0;
                int ci = 0;
                // Rounded start of the glow
                for (int seg = 0; seg <= 8; seg++) {
                    // 0.19634955 × 8 = 1.5707964, so the nine points sweep one quarter turn of the
                    // corner.
                    final float segAngle = seg * 0.19634955F;
                    final double angle = segAngle * angleSign + startAngle;
                    final float dx = (float) Math.cos(angle) * radius;
                    final float dy = (float) Math.sin(angle) * radius;
                    final float[] vertices = GlDraw.glowVertices;
                    vertices[vi] = startX + dx;
                    vertices[vi + 1] = startY - dy;
                    vertices[vi + 2] = dx * mirrorScaleX + startMirrorX;
                    vertices[vi + 3] = startMirrorY - dy * mirrorScaleY;
                    vi += 4;
                    final int segColor = CommonUtils.blendColors(startColor, fadedColor,
                            Math.min((1.0F - (float) Math.cos(segAngle)) * fadeScale, 1.0F));
                    final int[] colors = GlDraw.glowColors;
                    colors[ci] = segColor;
                    colors[ci + 1] = segColor;
                    ci += 2;
                }
                // Point where the glow has fully faded out
                if (hasMiddle) {
                    final float[] vertices = GlDraw.glowVertices;
                    vertices[vi] = middleX1;
                    vertices[vi + 1] = middleY1;
                    vertices[vi + 2] = middleX2;
                    vertices[vi + 3] = middleY2;
                    vi += 4;
                    final int[] colors = GlDraw.glowColors;
                    colors[ci] = fadedColor;
                    colors[ci + 1] = fadedColor;
                    ci += 2;
                }
                // Rounded end of the glow
                final float endStartAngle = 1.5707964F * angleSign + startAngle;
                final float endFraction = length / blurRadius;
                // When the frame is at least blurRadius long, the whole end cap is already faded.
                // Otherwise its points continue the fade from length / blurRadius plus radius ×
                // sin of the segment angle.
                final boolean endFades = endFraction < 1.0F;
                for (int seg = 0; seg <= 8; seg++) {
                    final float segAngle = seg * 0.19634955F;
                    final double angle = segAngle * angleSign + endStartAngle;
                    final float dx = (float) Math.cos(angle) * radius;
                    final float dy = (float) Math.sin(angle) * radius;
                    final float[] vertices = GlDraw.glowVertices;
                    vertices[vi] = endX + dx;
                    vertices[vi + 1] = endY - dy;
                    vertices[vi + 2] = dx * mirrorScaleX + endMirrorX;
                    vertices[vi + 3] = endMirrorY - dy * mirrorScaleY;
                    vi += 4;
                    final int segColor;
                    if (endFades) {
                        segColor = CommonUtils.blendColors(startColor, fadedColor,
                                Math.min((float) Math.sin(segAngle) * fadeScale + endFraction, 1.0F));
                    } else {
                        segColor = fadedColor;
                    }
                    final int[] colors = GlDraw.glowColors;
                    colors[ci] = segColor;
                    colors[ci + 1] = segColor;
                    ci += 2;
                }
                // put advances the buffer position to the end. Resetting it to 0 makes GL read
                // from the first vertex, and makes the next call write from the start again.
                GlDraw.glowVertexBuffer.put(GlDraw.glowVertices);
                ((Buffer) GlDraw.glowVertexBuffer).position(0);
                GlDraw.glowColorBuffer.put(GlDraw.glowColors);
                ((Buffer) GlDraw.glowColorBuffer).position(0);
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, GlDraw.glowVertexBuffer);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, GlDraw.glowColorBuffer);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);
            }
        }

        // Stroke around the frame, fading out along the marker's direction
        final RectF strokeRect = bitmapRect;
        final float strokeWidth = density * 0.8F;
        final int strokeColor = colorFade & 0xffffff;
        final float fadeLength = density * 27.0F;
        if (!(strokeWidth <= 0.0F)) {
            float span = strokeRect.width();
            final float spanHeight = strokeRect.height();
            // Unlike the glow, a fade length under 0.1 skips the stroke entirely.
            if (!(span <= 0.0F) && !(spanHeight <= 0.0F) && !(fadeLength < 0.1F)) {
                GlDraw.applyRenderState(gl, false, true, 0);
                if (GlDraw.strokeVertexBuffer == null) {
                    // Sized for 378 vertices of two floats each. The loop writes 2 floats at step
                    // 0 and at step 36, and 20 floats for each of steps 1 to 35 and for the two
                    // gap points: 4 + 37 × 20 = 744. The last write, at step 36, reaches float
                    // 755. Colours follow the same count at one int per vertex.
                    GlDraw.strokeVertices = new float[756];
                    GlDraw.strokeVertexBuffer = GlDraw.createFloatBuffer(756);
                    GlDraw.strokeColors = new int[378];
                    GlDraw.strokeColorBuffer = GlDraw.createIntBuffer(378);
                }
                // This clamps the local corner used by the stroke; the glow computed its own
                // radius from the unclamped value.
                final float maxCorner = Math.min(strokeRect.width(), strokeRect.height()) * 0.5F;
                if (corner > maxCorner) {
                    corner = maxCorner;
                }

                // Inner offset, outer width and alpha depend on the stroke width
                final float fraction = strokeWidth - (int) strokeWidth;
                float innerOffset = 0.05F;
                final float outerWidth;
                final int innerAlpha;
                final int outerAlpha;
                if (strokeWidth < 1.0F) {
                    outerWidth = 0.32F * fraction + 0.48F;
                    innerAlpha = (int) (136.0F * fraction);
                    outerAlpha = (int) (0.0F * fraction);
                } else if (strokeWidth < 2.0F) {
                    innerOffset = 0.05F + 0.33F * fraction;
                    outerWidth = 0.768F + fraction * 0.312F;
                    innerAlpha = 136;
                    outerAlpha = 0;
                } else {
                    if (strokeWidth < 3.0F) {
                        innerOffset = fraction * 0.58F + 0.38F;
                    } else if (strokeWidth < 4.0F) {
                        innerOffset = fraction * 0.48F + 0.96F;
                    } else if (strokeWidth < 5.0F) {
                        innerOffset = fraction * 0.46F + 1.44F;
                    } else if (strokeWidth < 6.0F) {
                        innerOffset = fraction * 0.6F + 1.9F;
                    } else {
                        innerOffset = MathUtil.linear(strokeWidth, 6.0F, 0.5F, 2.5F);
                    }
                    outerWidth = 1.08F;
                    innerAlpha = 136;
                    outerAlpha = 0;
                }
                // Stroke colours are packed with alpha in the low byte and RGB in the upper three.
                // rgbShifted alone has alpha 0 and is the transparent feather edge.
                final int rgbShifted = strokeColor << 8;
                final int innerColor = innerAlpha | rgbShifted;
                final int outerColor = outerAlpha | rgbShifted;
                if (!isRowCol) {
                    span = spanHeight;
                }
                final float straightLength = span - 2.0F * corner;
                // A gap point is placed where the fade ends only if that falls on the straight
                // part of the side.
                final boolean hasGap = straightLength > 0.1F && fadeLength > corner && fadeLength < span - corner;
                final float gapFraction;
                if (hasGap) {
                    gapFraction = (fadeLength - corner) / straightLength;
                } else {
                    gapFraction = 0.5F;
                }

                float angleOffset = 0.0F;
                float centerX = 0.0F;
                float centerY = 0.0F;
                int lastQuadrant = -1;
                int step = 0;
                boolean atGap = false;
                int vi = 0;
                int ci = 0;
                // Steps 0 to 36 walk the four corners, nine points each. Step 36 maps back to
                // quadrant 0, segment 0, closing the outline where it began.
                while (step <= 36) {
                    // Quadrants go top-right, top-left, bottom-left, bottom-right. Each sweeps 90
                    // degrees counter-clockwise on screen, since y is subtracted.
                    final int quadrant = step / 9 % 4;
                    if (lastQuadrant != quadrant) {
                        angleOffset = (float) (quadrant * 1.5707963267948966);
                        if (quadrant == 0) {
                            centerX = strokeRect.right - corner;
                            centerY = strokeRect.top + corner;
                        } else if (quadrant == 1) {
                            centerX = strokeRect.left + corner;
                            centerY = strokeRect.top + corner;
                        } else if (quadrant == 2) {
                            centerX = strokeRect.left + corner;
                            centerY = strokeRect.bottom - corner;
                        } else {
                            centerX = strokeRect.right - corner;
                            centerY = strokeRect.bottom - corner;
                        }
                        lastQuadrant = quadrant;
                    }
                    final int seg = step % 9;
                    final double angle = seg * 0.19634955F + angleOffset;
                    final float cos = (float) Math.cos(angle);
                    final float sin = (float) Math.sin(angle);
                    float x = cos * corner + centerX;
                    float y = centerY - sin * corner;
                    final int edgeColor;
                    final int coreColor;
                    if (atGap) {
                        // Extra point on a straight side where the fade ends
                        if (isRowCol) {
                            if (dirX > 0) {
                                x = straightLength * gapFraction + (strokeRect.left + corner);
                            } else {
                                x = strokeRect.right - corner - straightLength * gapFraction;
                            }
                        } else if (dirY > 0) {
                            y = straightLength * gapFraction + (strokeRect.top + corner);
                        } else {
                            y = strokeRect.bottom - corner - straightLength * gapFraction;
                        }
                        if (hasGap) {
                            edgeColor = rgbShifted;
                            coreColor = outerColor;
                        } else {
                            // Without room for a gap, the point sits at mid-side (gapFraction
                            // 0.5), with the fade taken at half the span and capped at 1.
                            final float t = Math.min(span * 0.5F / fadeLength, 1.0F);
                            coreColor = CommonUtils.blendColors(innerColor, outerColor, t);
                            edgeColor = CommonUtils.blendColors(rgbShifted, rgbShifted, t);
                        }
                    } else {
                        final float t = (isRowCol ? dirX > 0 ? x - strokeRect.left : strokeRect.right - x
                                : dirY > 0 ? y - strokeRect.top : strokeRect.bottom - y) / fadeLength;
                        coreColor = CommonUtils.blendColors(innerColor, outerColor, t);
                        edgeColor = CommonUtils.blendColors(rgbShifted, rgbShifted, t);
                    }
                    final float offsetX = innerOffset * cos;
                    final float offsetY = -innerOffset * sin;
                    final float widthX = cos * outerWidth;
                    final float widthY = -outerWidth * sin;
                    // Each point writes its cross-section (outer feather edge, inner core edge,
                    // outer core edge, far feather edge) into every second vertex slot. These
                    // interleave with the neighbouring points' slots, so consecutive
                    // cross-sections form the triangles of one strip.
                    final float[] vertices = GlDraw.strokeVertices;
                    final float innerX = x - offsetX;
                    vertices[vi] = innerX - widthX;
                    final float innerY = y - offsetY;
                    vertices[vi + 1] = innerY - widthY;
                    vertices[vi + 4] = innerX;
                    vertices[vi + 5] = innerY;
                    final float outerX = vertices[vi + 8] = x + offsetX;
                    final float outerY = vertices[vi + 9] = y + offsetY;
                    vertices[vi + 12] = outerX + widthX;
                    vertices[vi + 13] = outerY + widthY;
                    final int[] colors = GlDraw.strokeColors;
                    colors[ci + 6] = edgeColor;
                    colors[ci] = edgeColor;
                    colors[ci + 4] = coreColor;
                    colors[ci + 2] = coreColor;
                    // Inner points write a second copy of the cross-section starting seven
                    // vertices later. The two repeats of the far edge vertex in between let the
                    // strip turn back and interleave with the next point, whose block starts ten
                    // vertices on.
                    if (step != 0 && step != 36) {
                        final float lastX = vertices[vi + 12];
                        vertices[vi + 16] = lastX;
                        vertices[vi + 14] = lastX;
                        final float lastY = vertices[vi + 13];
                        vertices[vi + 17] = lastY;
                        vertices[vi + 15] = lastY;
                        vertices[vi + 18] = vertices[vi];
                        vertices[vi + 19] = vertices[vi + 1];
                        vertices[vi + 22] = vertices[vi + 4];
                        vertices[vi + 23] = vertices[vi + 5];
                        vertices[vi + 26] = vertices[vi + 8];
                        vertices[vi + 27] = vertices[vi + 9];
                        vertices[vi + 30] = vertices[vi + 12];
                        vertices[vi + 31] = vertices[vi + 13];
                        colors[ci + 8] = edgeColor;
                        colors[ci + 7] = edgeColor;
                        colors[ci + 15] = edgeColor;
                        colors[ci + 9] = edgeColor;
                        colors[ci + 13] = coreColor;
                        colors[ci + 11] = coreColor;
                        vi += 20;
                        ci += 10;
                    } else {
                        vi += 2;
                        ci++;
                    }
                    // After the last segment of a corner before a fading side, add the gap point
                    if (seg == 8 && !atGap && (isRowCol ? quadrant == 0 || quadrant == 2 : quadrant == 1 || quadrant == 3)) {
                        atGap = true;
                        continue;
                    }
                    step++;
                    atGap = false;
                }
                GlDraw.strokeVertexBuffer.put(GlDraw.strokeVertices);
                ((Buffer) GlDraw.strokeVertexBuffer).position(0);
                GlDraw.strokeColorBuffer.put(GlDraw.strokeColors);
                ((Buffer) GlDraw.strokeColorBuffer).position(0);
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, GlDraw.strokeVertexBuffer);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, GlDraw.strokeColorBuffer);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 378);
            }
        }
    }
}
