/*
 * Loads a bitmap asset and an optional companion .grid file that cuts it into frames, then draws,
 * lays out and hit-tests those frames by number. load() must run first: it fills frames, and when
 * the grid has a group section it keeps the raw records as tiles in sortedFrames, builds one group
 * frame per group, and precomputes normalized destination rects and source rects for every tile.
 * Pixels come from the main bitmap or from numbered page bitmaps, chosen per frame or per tile.
 * Static scratch objects are shared by every instance.
 */
package com.mimeno.jcross;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mimeno.util.Util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class PuzzleImage {
    private int width;
    private int height;
    /**
     * Page of each raw grid frame, 0 for the main bitmap and k for pages[k - 1]; set to null once
     * grouped tiles have been split into per-page runs.
     */
    private int[] frameIndex;
    /**
     * Frames addressed by the public frame numbers; in grouped mode these are group frames whose
     * left and top are 0, so only their size and offset matter.
     */
    private Frame[] frames;
    /**
     * Length of frames; every accessor maps a frame number at or above it to frame 0.
     */
    private int frameCount;
    /**
     * Raw grid records reused as tiles in grouped mode, reordered by page within each group; their
     * width and height stay packed.
     */
    private Frame[] sortedFrames;
    /**
     * One entry per group frame, parallel to frames; null when the grid has no group section.
     */
    private FrameGroup[] groups;
    /**
     * Per-tile destination rect as fractions of its group frame's size; values can fall below 0 or
     * above 1 when a tile extends past the frame.
     */
    private RectF[] dstRects;
    /**
     * Per-tile source rect in page pixels, index-aligned with dstRects and sortedFrames.
     */
    private Rect[] srcRects;
    private Bitmap bitmap;
    private Bitmap[] pages;
    private boolean dirty;
    private String path;
    /**
     * Scratch objects shared by all instances, so their contents are only meaningful until the
     * next call that writes them.
     */
    private static Util.Point sizeScratch = new Util.Point();
    private static Rect rectScratch = new Rect();
    private static RectF dstRect = new RectF();
    private static RectF fitRect = new RectF();
    private static FrameOrder frameOrder = new FrameOrder();

    /**
     * Draws one frame into bounds; padY is added to each tile's destination bottom in canvas
     * units, not scaled by bounds.
     */
    private void drawTiles(Canvas canvas, int frame, RectF bounds, Paint paint, float padY) {
        if (frame >= frameCount) frame = 0;
        Bitmap page;
        if (groups != null) {
            FrameGroup group = groups[frame];
            // An empty group draws nothing.
            if (group.tileCount == 0) return;
            float sx = bounds.width();
            float sy = bounds.height();
            // Per-page runs exist only when a group uses more than one page or none of its tiles
            // are on the main bitmap; each run picks its own page bitmap.
            if (group.tiles != null) {
                for (int pass = 0, passCount = group.tiles.length; pass < passCount; ++pass) {
                    Tile tile = group.tiles[pass];
                    if (tile.pageIndex > 0) {
                        page = pages[tile.pageIndex - 1];
                    } else {
                        page = bitmap;
                    }
                    for (int i = 0; i < tile.count; ++i) {
                        RectF src = dstRects[tile.start + i];
                        // Normalized rect scaled by the bounds size; e.g. left 0.25 in 400-wide
                        // bounds starting at x = 10 gives 110.
                        dstRect.left = bounds.left + src.left * sx;
                        dstRect.top = bounds.top + src.top * sy;
                        dstRect.right = bounds.left + src.right * sx;
                        dstRect.bottom = bounds.top + src.bottom * sy + padY;
                        canvas.drawBitmap(page, srcRects[tile.start + i], dstRect, paint);
                    }
                }
            } else {
                // No runs: every tile of the group lies on the main bitmap, consecutive from
                // firstTile.
                int n = group.firstTile;
                int end = n + group.tileCount;
                for (; n < end; ++n) {
                    RectF src = dstRects[n];
                    dstRect.left = bounds.left + src.left * sx;
                    dstRect.top = bounds.top + src.top * sy;
                    dstRect.right = bounds.left + src.right * sx;
                    dstRect.bottom = bounds.top + src.bottom * sy + padY;
                    canvas.drawBitmap(bitmap, srcRects[n], dstRect, paint);
                }
            }
        } else {
            // Ungrouped frame: the whole frame rect is taken from its page and stretched to
            // bounds, so aspect ratio is not preserved here.
            if (frameIndex != null) {
                int pageIndex = frameIndex[frame];
                if (pageIndex != 0) page = pages[pageIndex - 1];
                else page = bitmap;
            } else page = bitmap;
            getFrameBounds(frame, rectScratch);
            canvas.drawBitmap(page, rectScratch, bounds, paint);
        }
    }

    /**
     * Stretches the frame to fill bounds exactly.
     */
    public void draw(Canvas canvas, int frame, RectF bounds, Paint paint) {
        drawTiles(canvas, frame, bounds, paint, 0.f);
    }

    /**
     * Scales the frame to the largest size that keeps its aspect ratio and centers it; e.g. a
     * 200x100 frame in 400x400 bounds gets fitHeight 200, fitWidth 400 and a top inset of 100.
     */
    public void drawFit(Canvas canvas, int frame, RectF bounds, Paint paint) {
        getFrameSize(frame, sizeScratch);
        float viewWidth = bounds.width();
        float viewHeight = bounds.height();
        float fitHeight = viewWidth * (float) sizeScratch.y / sizeScratch.x;
        float fitWidth;
        if (fitHeight < viewHeight) {
            fitWidth = viewWidth;
        } else {
            fitWidth = viewHeight * (float) sizeScratch.x / sizeScratch.y;
            fitHeight = viewHeight;
        }
        fitRect.left = bounds.left + (viewWidth - fitWidth) / 2.f;
        fitRect.right = fitRect.left + fitWidth;
        fitRect.top = bounds.top + (viewHeight - fitHeight) / 2.f;
        fitRect.bottom = fitRect.top + fitHeight;
        // The extra 0.176 bottom pad only affects grouped frames, since the ungrouped path ignores
        // padY.
        drawTiles(canvas, frame, fitRect, paint, 0.176f);
    }

    /**
     * Copies the frame's offset; hitTest adds it to incoming coordinates to reach frame-local
     * pixels.
     */
    public void getFrameOffset(int frame, Util.Point out) {
        if (frame >= frameCount) frame = 0;
        Frame frameObj = frames[frame];
        out.x = frameObj.offsetX;
        out.y = frameObj.offsetY;
    }

    /**
     * Source rect of the frame inside its page; for group frames left and top are 0, so this is
     * just the frame size.
     */
    public void getFrameBounds(int frame, Rect out) {
        if (frame >= frameCount) frame = 0;
        Frame frameObj = frames[frame];
        out.left = frameObj.left;
        out.top = frameObj.top;
        out.right = out.left + frameObj.width;
        out.bottom = out.top + frameObj.height;
    }

    public void getFrameSize(int frame, Util.Point out) {
        if (frame >= frameCount) frame = 0;
        Frame frameObj = frames[frame];
        out.x = frameObj.width;
        out.y = frameObj.height;
    }

    public int getFrameWidth(int frame) {
        if (frame >= frameCount) frame = 0;
        return frames[frame].width;
    }

    /**
     * Replaces any previous image with assetPath and its grid; returns false for an empty path, an
     * undecodable bitmap or a missing page bitmap, otherwise true even when grid parsing stops on
     * an IOException.
     */
    public boolean load(String assetPath, boolean largePage) {
        // Frees bitmaps and tables from a prior load so reloading does not mix old pages or tiles
        // with new ones.
        release();
        path = assetPath;
        if (Util.isEmptyString(path)) return false;
        try {
            // An IOException is swallowed; the null check below turns it into a false result.
            bitmap = UApp.decodeAssetBitmap(path, false, false, largePage, 1);
        } catch (IOException ignored) {
        }
        if (bitmap == null) {
            return false;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        dirty = false;

        // The grid path swaps the extension, e.g. puzzles/cat.png gives puzzles/cat.grid; page
        // paths below reuse pathBase.
        String pathBase = path;
        int dot = pathBase.lastIndexOf(".");
        if (dot != -1) {
            pathBase = pathBase.substring(0, dot);
        }
        String gridPath = pathBase + ".grid";

        // Parse grid file {
        byte[] gridData = null;
        try {
            gridData = UApp.readAssetBytes(gridPath);
        } catch (IOException ignored) {
        }

        if (gridData != null) {
            try {
                Util.LittleEndianInputStream input = new Util.LittleEndianInputStream(new ByteArrayInputStream(gridData));
                boolean defGrid, hasOffsets;
                // First unsigned short: bit 15 says per-frame offsets follow, the low 15 bits give
                // an explicit frame count.
                int count = input.readShort() & 0xffff;
                hasOffsets = (count & 0x8000) != 0;
                defGrid = (frameCount = count & 0x7fff) != 0;

                Rect grid = new Rect();
                Util.Point offset = new Util.Point();
                boolean shortPositions = false;
                // Count 0 means a uniform grid header: cell width, cell height, columns and rows,
                // kept in grid.left, top, right and bottom.
                if (frameCount == 0) {
                    grid.left = input.readShort();
                    grid.top = input.readShort();
                    grid.right = input.readShort();
                    grid.bottom = (short) input.readShort();
                    // The values 0, 0, 1, 1 act as a marker that an int tag follows rather than a
                    // real grid.
                    if (grid.left == 0 && grid.top == 0 && grid.right == 1 && grid.bottom == 1) {
                        int tag = input.readInt();
                        // A matching tag opens the extended header: int frame count, int flags
                        // (0x8000 offsets, 0x4000 int-sized group positions) and two ints that are
                        // read and ignored.
                        if (tag == 316270060) {
                            // Extended header.
                            frameCount = input.readInt();
                            int flags = input.readInt();
                            hasOffsets = (flags & 0x8000) != 0;
                            shortPositions = (flags & 0x4000) != 0;
                            defGrid = true;
                            input.readInt();
                            input.readInt();
                        } else {
                            // Any other tag yields one uniform-grid frame from the 0, 0, 1, 1
                            // header; the tag's four bytes stay consumed.
                            frameCount = 1;
                        }
                    } else {
                        // A uniform grid may carry one offset shared by every cell.
                        if (hasOffsets) {
                            offset.x = input.readShort();
                            offset.y = input.readShort();
                        }
                        // E.g. 4 columns by 3 rows gives 12 frames.
                        frameCount = grid.right * grid.bottom;
                    }
                }
                frames = new Frame[frameCount];
                // Explicit records: left, top, width, height as shorts, plus offsetX and offsetY
                // when offsets are flagged.
                if (defGrid) {
                    for (int n = 0; n < frameCount; ++n) {
                        frames[n] = new Frame();
                        frames[n].left = input.readShort();
                        frames[n].top = input.readShort();
                        frames[n].width = input.readShort();
                        frames[n].height = input.readShort();
                        if (hasOffsets) {
                            frames[n].offsetX = input.readShort();
                            frames[n].offsetY = input.readShort();
                        }
                    }
                } else {
                    for (int n = 0; n < frameCount; ++n) {
                        frames[n] = new Frame();
                        // Frames fill the grid row by row; with 32x48 cells and 4 columns, frame 5
                        // sits at column 1, row 1, i.e. left 32, top 48.
                        frames[n].left = grid.left * (n % grid.right);
                        frames[n].top = grid.top * (n / grid.right);
                        frames[n].width = grid.left;
                        frames[n].height = grid.top;
                        frames[n].offsetX = offset.x;
                        frames[n].offsetY = offset.y;
                    }
                }

                // Group count; 0 means frames are drawn directly, and a later tagged section can
                // override it.
                int count2 = input.readShort() & 0xffff;

                // Optional sections; a truncated file simply ends here.
                try {
                    // Each optional section starts with an int tag and ends by reading the next
                    // tag, so sections must come in this order: page table, ignored pair, group
                    // count.
                    int tag = input.readInt();
                    if (tag == 315676069) {
                        frameIndex = new int[frameCount];
                        int pageCount = 0;
                        for (int n = 0; n < frameCount; ++n) {
                            // One unsigned short page index per raw frame; the highest index seen
                            // sets the number of page bitmaps.
                            int index = (frameIndex[n] = input.readShort() & 0xffff);
                            if (pageCount < index) pageCount = index;
                        }

                        pages = new Bitmap[pageCount];
                        String extension = dot != -1 ? path.substring(dot + 1) : "";
                        for (int n = 0; n < pages.length; ++n) {
                            // Page n + 1 is named with a two-digit suffix and the main file's
                            // extension, e.g. puzzles/cat_02.png for n = 1.
                            String pagePath = pathBase + "_" + String.format(Locale.US, "%02d", n + 1) + "." + extension;
                            try {
                                pages[n] = UApp.decodeAssetBitmap(pagePath, false, false, largePage, 1);
                            } catch (IOException ignored) {
                            }
                            if (pages[n] == null) {
                                // A missing page fails the whole load.
                                return false;
                            }
                        }
                        tag = input.readInt();
                    }

                    if (tag == 316363007) {
                        input.readInt();
                        input.readInt();
                        tag = input.readInt();
                    }

                    if (tag == 315676070) {
                        count2 = input.readShort() & 0xffff;
                    }
                } catch (EOFException ignored) {
                }

                // Grouped mode: the raw frames become tiles and the public frames become count2
                // group frames.
                if (count2 != 0) {
                    sortedFrames = frames;
                    if (frameIndex != null) {
                        for (int n = 0; n < frameCount; ++n) {
                            // sortKey is page << 24 | raw index, so sorting orders tiles by page
                            // and keeps file order within a page; page 2, index 7 gives 33554439.
                            sortedFrames[n].sortKey = frameIndex[n] << 24 | n;
                        }
                    }

                    frameCount = count2;
                    frames = new Frame[frameCount];
                    groups = new FrameGroup[frameCount];
                    for (int n = 0; n < frameCount; ++n) {
                        groups[n] = new FrameGroup();
                        // Group record: first tile position (int when the extended flags ask for
                        // it, else unsigned short), tile count, then frame width, height and
                        // offsets.
                        groups[n].firstTile = shortPositions ? input.readInt() : (input.readShort() & 0xffff);
                        groups[n].tileCount = input.readShort() & 0xffff;
                        frames[n] = new Frame();
                        frames[n].left = 0;
                        frames[n].top = 0;
                        frames[n].width = input.readShort();
                        frames[n].height = input.readShort();
                        frames[n].offsetX = input.readShort();
                        frames[n].offsetY = input.readShort();
                    }
                }

                input.close();
            } catch (IOException ignored) {
            }
            // } Parse grid file

            if (sortedFrames != null) {
                // Only needed when extra pages exist; otherwise every tile is on the main bitmap
                // and groups draw from consecutive rects.
                if (pages != null) {
                    // Sort each group's tiles by page and split them into per-page runs.
                    int[] counts = new int[pages.length + 1];
                    int i = 0;
                    int pos = 0;
                    int n = 0;
                    // Walks tiles in order, counting their pages; when i reaches the current
                    // group's tileCount, the group's range [pos - i, pos) is complete.
                    while (true) {
                        FrameGroup group = groups[n];
                        if (i == group.tileCount) {
                            if (group.tileCount != 0) {
                                // Sorting only inside the group's range keeps every tile in its
                                // own group.
                                Arrays.sort(sortedFrames, pos - i, pos, frameOrder);
                                int active = 0;
                                for (int p = 0; p < counts.length; ++p) {
                                    if (counts[p] != 0) active += 1;
                                }
                                // Runs are built only if the group spans several pages or has no
                                // tile on the main bitmap; a single run on the main bitmap keeps
                                // tiles null so drawTiles takes its plain path.
                                if (active > 1 || counts[0] == 0) {
                                    // Runs start at firstTile in ascending page order, matching
                                    // the sort; counts {2, 0, 3} give page 0 at firstTile for 2
                                    // tiles and page 2 at firstTile + 2 for 3 tiles.
                                    int n1 = group.firstTile;
                                    group.tiles = new Tile[active];
                                    int t = 0;
                                    for (int n2 = 0; n2 < counts.length; ++n2) {
                                        if (counts[n2] != 0) {
                                            group.tiles[t] = new Tile();
                                            group.tiles[t].pageIndex = n2;
                                            group.tiles[t].count = counts[n2];
                                            group.tiles[t].start = n1;
                                            n1 += counts[n2];
                                            t += 1;
                                        }
                                    }
                                }
                            }
                            // Empty groups reach here at once and just advance n.
                            if (++n < frameCount) {
                                for (int p = 0; p < counts.length; ++p) counts[p] = 0;
                                i = 0;
                                continue;
                            }
                        }
                        // All tiles counted: page indices now live in the tile runs and in
                        // sortKey, so frameIndex is dropped.
                        if (pos >= sortedFrames.length) {
                            frameIndex = null;
                            break;
                        }
                        counts[frameIndex[pos]] += 1;
                        pos += 1;
                        i += 1;
                    }
                }

                dstRects = new RectF[sortedFrames.length];
                srcRects = new Rect[sortedFrames.length];
                Util.Point pointScratch = new Util.Point();
                // Tiles are assigned to groups consecutively, each group taking tileCount entries;
                // the inner loop skips finished and empty groups and restarts i.
                for (int n = 0, i = 0, groupIndex = 0; n < sortedFrames.length; ++n, ++i) {
                    for (; groupIndex < frameCount; ++groupIndex) {
                        if (i != groups[groupIndex].tileCount) break;
                        i = 0;
                    }
                    dstRects[n] = new RectF();
                    srcRects[n] = new Rect();
                    Frame frame = sortedFrames[n];
                    // The owning group's frame size is the denominator that normalizes this tile's
                    // rect.
                    getFrameSize(groupIndex, pointScratch);
                    // Packed size: low 13 bits size, bits 13-14 scale shift, bit 15 flip.
                    int w = frame.width & 0x1fff;
                    int h = frame.height & 0x1fff;
                    boolean flipped = (frame.width & 0x8000) != 0;
                    // E.g. a packed width of 0x2040 gives w 64, shift 1 and scaledW 128.
                    int scaledW = w << ((frame.width & 0x6000) >>> 13);
                    int scaledH = h << ((frame.height & 0x6000) >>> 13);
                    // A tile spans from -offset to scaled size minus offset in frame pixels; with
                    // frame width 200, offsetX -50 and scaledW 100 this gives left 0.25 and right
                    // 0.75.
                    dstRects[n].left = (float) -frame.offsetX / pointScratch.x;
                    dstRects[n].top = (float) -frame.offsetY / pointScratch.y;
                    dstRects[n].right = (float) (scaledW - frame.offsetX) / pointScratch.x;
                    dstRects[n].bottom = (float) (scaledH - frame.offsetY) / pointScratch.y;
                    if (flipped) {
                        srcRects[n].left = frame.left;
                        srcRects[n].right = srcRects[n].left + 1;
                    } else {
                        srcRects[n].left = frame.left;
                        srcRects[n].right = srcRects[n].left + w;
                    }
                    // Source height stays unscaled; the scale shift only enlarges the destination.
                    srcRects[n].top = frame.top;
                    srcRects[n].bottom = srcRects[n].top + h;
                }
            }
        } else {
            // No grid file: one frame covering the whole bitmap with zero offset.
            frameCount = 1;
            frames = new Frame[1];
            frames[0] = new Frame();
            frames[0].width = width;
            frames[0].height = height;
        }

        dirty = false;
        return true;
    }

    /**
     * Tests whether point (x, y), divided by scale, lands on a pixel with alpha above 0x08;
     * edgeCheck also accepts a point 8 pixels away from such a pixel.
     */
    public boolean hitTest(int frame, int x, int y, float scale, boolean hflip, boolean edgeCheck) {
        if (frame >= frameCount) frame = 0;
        if (scale != 1.f) {
            // A scale below 0.001 always misses, avoiding a huge or infinite division.
            if (scale < 1e-3f) return false;
            // The compound assignment converts back to int, truncating toward zero.
            x /= scale;
            y /= scale;
        }
        Frame frameObj = frames[frame];
        // Adding the frame offset moves the point to frame-local pixels; hflip mirrors x around
        // the offset instead.
        x = hflip ? frameObj.offsetX - x : frameObj.offsetX + x;
        y = y + frameObj.offsetY;
        // Points outside the frame never hit.
        if (x < 0 || y < 0 || x >= frameObj.width || y >= frameObj.height) return false;
        Bitmap page;
        if (groups != null) {
            FrameGroup group = groups[frame];
            // Grouped frame: tiles are tried in sorted order and the first with an opaque or edge
            // pixel wins; hflip is reused for the tile's own flip bit.
            for (int n = 0; n < group.tileCount; ++n) {
                Frame tile = sortedFrames[group.firstTile + n];
                int w = tile.width;
                int h = tile.height;
                hflip = (0x8000 & w) != 0;
                w = (w & 0x1fff) << ((w & 0x6000) >>> 13);
                h = (h & 0x1fff) << ((h & 0x6000) >>> 13);
                int relX = x + tile.offsetX;
                int relY = y + tile.offsetY;
                // Skip tiles whose scaled area does not contain the point.
                if (relX < 0 || relY < 0 || relX >= w || relY >= h) continue;
                if (hflip) {
                    relX = 0;
                }
                // Undo the scale shift to reach source pixels; with shift 1, relX 37 becomes 18,
                // then tile.left is added.
                relX >>>= (tile.width & 0x6000) >>> 13;
                relY >>>= (tile.height & 0x6000) >>> 13;
                relX += tile.left;
                relY += tile.top;
                // The page comes from sortKey; it is 0, the main bitmap, when the grid had no page
                // table.
                int pageIndex = tile.sortKey >>> 24;
                if (pageIndex == 0) {
                    page = bitmap;
                } else {
                    page = pages[pageIndex - 1];
                }
                if (page.getPixel(relX, relY) >>> 24 > 0x08) return true;
                if (edgeCheck && hasEdgeAlpha(page, relX, relY, tile.left, tile.top, w, h)) return true;
            }
            return false;
        }

        // Ungrouped frame: the page comes from frameIndex and the pixel is the frame's origin plus
        // the local point.
        int px = frameObj.left + x;
        int py = frameObj.top + y;
        if (frameIndex != null) {
            int pageIndex = frameIndex[frame];
            if (pageIndex != 0) {
                page = pages[pageIndex - 1];
            } else {
                page = bitmap;
            }
        } else {
            page = bitmap;
        }
        if (page.getPixel(px, py) >>> 24 > 0x08) return true;
        return edgeCheck && hasEdgeAlpha(page, px, py, frameObj.left, frameObj.top, frameObj.width, frameObj.height);

    }

    /**
     * Samples four pixels 8 away (left, up, right, down), each only when it stays inside the given
     * rect, and reports whether any has alpha above 0x08.
     */
    private boolean hasEdgeAlpha(Bitmap bitmap, int x, int y, int left, int top, int width, int height) {
        return x - 8 >= left && bitmap.getPixel(x - 8, y) >>> 24 > 0x08
                || y - 8 >= top && bitmap.getPixel(x, y - 8) >>> 24 > 0x08
                || x + 8 < left + width && bitmap.getPixel(x + 8, y) >>> 24 > 0x08
                || y + 8 < top + height && bitmap.getPixel(x, y + 8) >>> 24 > 0x08;
    }

    /**
     * Recycles the main and page bitmaps and drops every table; drawing or hit-testing afterwards
     * needs a successful load again.
     */
    public void release() {
        path = null;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (pages != null) {
            for (int n = 0; n < pages.length; ++n) {
                if (pages[n] != null) pages[n].recycle();
                pages[n] = null;
            }
            pages = null;
        }
        frames = null;
        sortedFrames = null;
        groups = null;
        frameIndex = null;
        dstRects = null;
        srcRects = null;
    }

    /**
     * Orders tiles by ascending sortKey; the raw Comparator casts its arguments to Frame.
     */
    private static class FrameOrder implements Comparator {
        public int compareKeys(Frame left, Frame right) {
            return left.sortKey - right.sortKey;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareKeys((Frame) lhs, (Frame) rhs);
        }
    }

    /**
     * One frame or tile record; for tiles, width and height are packed and sortKey holds the page
     * in its top bits.
     */
    private static class Frame {
        int left;
        int width;
        int top;
        int height;
        int offsetX;
        int offsetY;
        int sortKey;
    }

    /**
     * A group frame's tile range: firstTile and tileCount index sortedFrames, and tiles holds
     * per-page runs or null.
     */
    private static class FrameGroup {
        int firstTile;
        int tileCount;
        Tile[] tiles;
    }

    /**
     * A run of count consecutive rects from start, all drawn from page pageIndex, where 0 is the
     * main bitmap.
     */
    private static class Tile {
        int pageIndex;
        int start;
        int count;
    }

    /**
     * Fits the frame into parent keeping its aspect ratio, as drawFit does, then places it in the
     * leftover gap: margin 0 centers, -1 or -100 and below pins left or top, 1 or 100 and above
     * pins right or bottom, other values slide linearly.
     */
    public void layout(int frame, RectF parent, RectF out, int marginX, int marginY) {
        getFrameSize(frame, sizeScratch);
        float viewWidth = parent.width();
        float viewHeight = parent.height();
        float fitHeight = viewWidth * (float) sizeScratch.y / sizeScratch.x;
        float fitWidth;
        if (fitHeight < viewHeight) {
            fitWidth = viewWidth;
        } else {
            fitWidth = viewHeight * (float) sizeScratch.x / sizeScratch.y;
            fitHeight = viewHeight;
        }
        float gapWidth = viewWidth - fitWidth;
        float gapHeight = viewHeight - fitHeight;
        if (marginX == 0) {
            out.left = gapWidth / 2.f;
            out.right = out.left + fitWidth;
        } else if (marginX < 0) {
            if (marginX == -1 || marginX <= -100) {
                out.left = 0;
                out.right = out.left + fitWidth;
            } else {
                // E.g. with a 100 gap, marginX -50 gives left 25 and marginX 50 gives 75.
                out.left = gapWidth / 2.f * (1 + marginX * .01f);
                out.right = out.left + fitWidth;
            }
        } else {
            if (marginX == 1 || marginX >= 100) {
                out.right = viewWidth;
                out.left = out.right - fitWidth;
            } else {
                out.left = gapWidth / 2.f * (1 + marginX * .01f);
                out.right = out.left + fitWidth;
            }
        }
        if (marginY == 0) {
            out.top = gapHeight / 2.f;
            out.bottom = out.top + fitHeight;
        } else if (marginY < 0) {
            if (marginY == -1 || marginY <= -100) {
                out.top = 0;
                out.bottom = out.top + fitHeight;
            } else {
                out.top = gapHeight / 2.f * (1 + marginY * .01f);
                out.bottom = out.top + fitHeight;
            }
        } else {
            if (marginY == 1 || marginY >= 100) {
                out.bottom = viewHeight;
                out.top = out.bottom - fitHeight;
            } else {
                out.top = gapHeight / 2.f * (1 + marginY * .01f);
                out.bottom = out.top + fitHeight;
            }
        }
        // Positions were computed relative to parent, so they are shifted into its coordinates
        // last.
        out.left += parent.left;
        out.right += parent.left;
        out.top += parent.top;
        out.bottom += parent.top;
    }
}
