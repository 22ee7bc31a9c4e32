/*
 * Loads a bitmap with an optional binary .grid description and draws its frames onto a Canvas.
 * load resolves the image path and reads the grid into per-frame rectangles and anchors. It may
 * also load extra page bitmaps, and when the grid defines animations it turns pieces into
 * rectangles normalised to the animation's frame size and groups them into per-page segments.
 * drawShifted then either copies one rectangle for a plain frame or draws every piece of an
 * animation, scaled into the destination. release recycles the bitmaps and clears the derived
 * arrays, and load calls it first, so a sheet can be reloaded; fitRect and hasOpaqueNeighbor work
 * without a sheet.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mimeno.jcross.UApp;
import com.mimeno.util.Util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public final class SpriteSheet
{
    // sorts the frames of one animation by page
    public static final ComparatorByKind comparator = new ComparatorByKind(11);

    /**
     * Resolved asset path: load appends .webp or .png when the given path has no extension; null
     * after release.
     */
    public String path;
    public Bitmap bitmap;
    /**
     * Page bitmaps numbered from 1: pages[p - 1] holds page p, and the array is sized to the
     * largest page number in the grid.
     */
    public Bitmap[] pages; // optional
    /**
     * Number of entries in frames, which counts plain frames or, once the grid defines any,
     * animations; draw indices at or above it fall back to 0.
     */
    public int frameCount;
    /**
     * Pixel size of the main bitmap.
     */
    public int width;
    public int height;
    /**
     * Without animations there is one entry per frame: count, offset, index and limit are source
     * x, y, width and height, and capacity and depth the anchor. With animations there is one
     * entry per animation, holding only size and anchor.
     */
    public IndexState[] frames;

    // present only when the grid defines animations
    public IndexState[] sortedFrames;
    /**
     * Indexed by animation: minValue is the first piece in uvRects and rects, maxValue the piece
     * count, and entries, when set, splits those pieces into per-page AnimationSegment runs.
     */
    public WeightedTable[] animations;
    /**
     * Cleared once animations are split into segments, since drawShifted then takes pages from the
     * segments.
     */
    public int[] pageIndices; // page of each frame, 0 meaning the main bitmap
    /**
     * Parallel to sortedFrames: each piece's destination as fractions of its animation's frame
     * size, and its source rectangle in pixels.
     */
    public RectF[] uvRects;
    public Rect [] rects;

    /**
     * Scratch objects shared by every sheet; drawShifted overwrites tmpRect and tmpRectF on each
     * call, so their contents last only until the next draw.
     */
    public static final Util.Point tmpPoint = new Util.Point();
    public static final Rect tmpRect = new Rect();
    public static final RectF tmpRectF = new RectF();
    public static final RectF tmpRectF2 = new RectF();

    // true if a pixel 8 px left, above, right or below (inside the given area) is not almost transparent
    public static boolean hasOpaqueNeighbor(Bitmap bitmap, int x, int y, int left, int top, int width, int height)
    {
        // Probes left, up, right, then down and returns at the first hit; a probe outside
        // left..left+width-1 or top..top+height-1 is skipped, and alpha above 8 of 255 counts as
        // visible.
        int nx = x - 8;
        if (nx >= left && bitmap.getPixel(nx, y) >>> 24 > 8) return true;
        int ny = y - 8;
        if (ny >= top && bitmap.getPixel(x, ny) >>> 24 > 8) return true;
        nx = x + 8;
        if (nx < left + width && bitmap.getPixel(nx, y) >>> 24 > 8) return true;
        ny = y + 8;
        return ny < top + height && bitmap.getPixel(x, ny) >>> 24 > 8;
    }

    // fits the aspect ratio into bounds; align 0 centers, 1/-1 (or beyond +-100) sticks to an edge,
    // other values shift the gap by percent
    public static void fitRect(float aspectWidth, float aspectHeight, RectF bounds, RectF out, int alignX, int alignY)
    {
        // The fitted box is full width when the scaled height fits, otherwise full height; a 1:1
        // aspect in 200 by 100 bounds gives a 100 by 100 box.
        float width = bounds.width();
        float height = bounds.height();
        float fitHeight = width * aspectHeight / aspectWidth;
        float right;
        if (fitHeight < height)
        {
            right = width;
        }
        else
        {
            right = height * aspectWidth / aspectHeight;
            fitHeight = height;
        }
        float top = 0.0F;
        float left;
        if (alignX == 0)
        {
            // With the 100 by 100 box above, the spare 100 px is split evenly, so left is 50.
            left = (width - right) / 2.0F;
            out.left = left;
            right = left + right;
            out.right = right;
        }
        else if (alignX < 0)
        {
            if (alignX != -1 && alignX > -100)
            {
                // alignX -50 moves the box halfway toward the left edge: 50 * 0.5 = 25.
                left = (width - right) / 2.0F * (alignX * 0.01F + 1.0F);
                out.left = left;
                right = left + right;
                out.right = right;
            }
            else
            {
                out.left = 0.0F;
                out.right = right;
                left = 0.0F;
            }
        }
        else if (alignX != 1 && alignX < 100)
        {
            // alignX 50 moves it toward the right edge: 50 * 1.5 = 75; 99 gives 99.5, nearly
            // flush.
            left = (width - right) / 2.0F * (alignX * 0.01F + 1.0F);
            out.left = left;
            right = left + right;
            out.right = right;
        }
        else
        {
            // alignX 1, or 100 and above, pins the box to the right edge.
            out.right = width;
            left = out.left = width - right;
            right = width;
        }
        // alignY follows the same rules, negative values toward the top and positive toward the
        // bottom.
        if (alignY == 0)
        {
            top = (height - fitHeight) / 2.0F;
            out.top = top;
            height = top + fitHeight;
            out.bottom = height;
        }
        else if (alignY < 0)
        {
            if (alignY != -1 && alignY > -100)
            {
                top = (alignY * 0.01F + 1.0F) * ((height - fitHeight) / 2.0F);
                out.top = top;
                height = top + fitHeight;
                out.bottom = height;
            }
            else
            {
                out.top = 0.0F;
                out.bottom = fitHeight;
                height = fitHeight;
            }
        }
        else if (alignY != 1 && alignY < 100)
        {
            top = (alignY * 0.01F + 1.0F) * ((height - fitHeight) / 2.0F);
            out.top = top;
            height = top + fitHeight;
            out.bottom = height;
        }
        else
        {
            // height still holds the bounds height here and becomes out.bottom below.
            out.bottom = height;
            top = height - fitHeight;
            out.top = top;
        }
        // All positions so far are relative to the bounds; the bounds offset is added last, so
        // with bounds.left 10 a left of 50 becomes 60.
        out.left = left + bounds.left;
        out.right = right + bounds.left;
        out.top = top + bounds.top;
        out.bottom = height + bounds.top;
    }

    public final void draw(Canvas canvas, int frame, RectF dst, Paint paint)
    {
        drawShifted(canvas, frame, dst, paint, 0.0F);
    }

    public final void drawShifted(Canvas canvas, int frame, RectF dst, Paint paint, float bottomOffset)
    {
        int count = frameCount;
        // Only too-large indices fall back to frame 0; frame must not be negative.
        if (frame >= count) frame = 0;

        WeightedTable[] animations = this.animations;
        // With animations, frame selects an animation and all its pieces are drawn; the
        // single-rectangle path below is skipped.
        if (animations != null)
        {
            WeightedTable animation = animations[frame];
            // An animation with no pieces draws nothing.
            if (animation.maxValue != 0)
            {
                // UV rects are fractions of the frame size, so pieces scale with dst: uv.left
                // 0.125 in a 64 px wide dst starts 8 px right of dst.left.
                float width = dst.width();
                float height = dst.height();
                AnimationSegment[] segments = (AnimationSegment[]) animation.entries;
                RectF out = tmpRectF;
                // Segments exist when the pieces span pages, so each run draws from its own page's
                // bitmap.
                if (segments != null)
                {
                    int length = segments.length;
                    for (var s = 0; s < length; s++)
                    {
                        AnimationSegment segment = ((AnimationSegment[]) animation.entries)[s];
                        int page = segment.page;
                        Bitmap source;
                        if (page > 0)
                            source = pages[page - 1];
                        else
                            source = bitmap;
                        for (var n = 0; n < segment.count; n++)
                        {
                            int start = segment.start;
                            RectF uv = uvRects[start + n];
                            out.left = uv.left * width + dst.left;
                            out.top = uv.top * height + dst.top;
                            out.right = uv.right * width + dst.left;
                            // bottomOffset moves only the bottom edge, stretching each piece
                            // vertically rather than shifting it.
                            out.bottom = uv.bottom * height + dst.top + bottomOffset;
                            canvas.drawBitmap(source, rects[start + n], out, paint);
                        }
                    }
                }
                else
                {
                    // Without segments all pieces are on the main bitmap, starting at minValue.
                    int start = animation.minValue;
                    int length = animation.maxValue;
                    for (var n = 0; n < length; n++)
                    {
                        int index = start + n;
                        RectF uv = uvRects[index];
                        out.left = uv.left * width + dst.left;
                        out.top = uv.top * height + dst.top;
                        out.right = uv.right * width + dst.left;
                        out.bottom = uv.bottom * height + dst.top + bottomOffset;
                        canvas.drawBitmap(bitmap, rects[index], out, paint);
                    }
                }
            }
            return;
        }

        int page;
        Bitmap source;
        // Page 0, or no page table, means the main bitmap; page p reads pages[p - 1].
        if (pageIndices != null && (page = pageIndices[frame]) != 0)
            source = pages[page - 1];
        else
            source = bitmap;
        IndexState state = frames[frame < count ? frame : 0];
        Rect src = tmpRect;
        src.left = state.count;
        src.top = state.offset;
        src.right = state.count + state.index;
        src.bottom = state.offset + state.limit;
        canvas.drawBitmap(source, src, dst, paint);
    }

    /**
     * A one-frame sheet of a plain block of colour, anchored at its bottom centre: the picture of
     * a hero or creature whose art is not in the assets.
     */
    public static SpriteSheet placeholder(int color, int width, int height)
    {
        SpriteSheet sheet = new SpriteSheet();
        sheet.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        sheet.bitmap.eraseColor(color);
        sheet.width = width;
        sheet.height = height;
        sheet.frameCount = 1;
        IndexState state = new IndexState();
        state.index = width;
        state.limit = height;
        // For a 40 by 60 block the anchor is (20, 60).
        state.capacity = width / 2;
        state.depth = height;
        sheet.frames = new IndexState[]{state};
        return sheet;
    }

    /**
     * Writes the anchor of a frame or animation, held in capacity and depth, into point;
     * out-of-range indices use entry 0.
     */
    public final void getFrameOffset(int frame, Util.Point point)
    {
        IndexState state = frames[frame >= frameCount ? 0 : frame];
        point.x = state.capacity;
        point.y = state.depth;
    }

    /**
     * Writes the width and height held in index and limit; with animations this is the animation's
     * frame size, which the UV rects are relative to.
     */
    public final void getFrameSize(int frame, Util.Point point)
    {
        IndexState state = frames[frame >= frameCount ? 0 : frame];
        point.x = state.index;
        point.y = state.limit;
    }

    public final void load(String path, boolean secondary)
    {
        // Releasing first means a reloaded sheet keeps no old bitmaps or tables; a null or empty
        // path leaves it empty.
        release();
        this.path = path;
        if (CommonUtils.isNullOrEmpty(this.path)) return;

        // A path with no dot prefers a .webp asset when the resource name table lists it in lower
        // case, and otherwise gets .png.
        if (this.path.lastIndexOf('.') == -1)
        {
            String webp = this.path + ".webp";
            HashMap names = (HashMap) UApp.instance.resources.names;
            if (names == null || names.get(webp.toLowerCase(Locale.US)) == null)
                this.path += ".png";
            else
                this.path = webp;
        }

        // A failed load leaves bitmap null, and the method stops with no frames.
        try { bitmap = UApp.loadBitmap(this.path, false, false, secondary, 1); } catch (IOException ignore) {}

        if (bitmap == null) return;
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        // suffix is the path without its extension, shared by the .grid file and the page files.
        String suffix = this.path;
        int lastDot = suffix.lastIndexOf('.');
        if (lastDot != -1) suffix = suffix.substring(0, lastDot);
        String gridPath = suffix + ".grid";

        byte[] grid;
        try
        {
            grid = UApp.instance.resources.readBytes(gridPath);
        }
        catch (IOException e)
        {
            // An unreadable grid is logged and treated as absent.
            grid = null;
            UApp.logError(e);
        }

        if (grid == null) // one static frame
        {
            // The whole bitmap becomes frame 0, anchored at its top-left corner.
            frameCount = 1;
            frames = new IndexState[1];
            frames[0] = new IndexState();
            frames[0].index = width;
            frames[0].limit = height;
            return;
        }

        try
        {
            BigEndianReader r = new BigEndianReader(new ByteArrayInputStream(grid));
            // Bit 15 of the first short flags per-region anchors and the low 15 bits give the
            // region count; 0 means a uniform grid header follows.
            short regionCount = r.readShort();
            frameCount = regionCount & 0xFFFF;
            boolean regionOffsets = (regionCount & 0x8000) != 0;
            frameCount = regionCount & 0x7FFF;
            boolean regionGrid = frameCount != 0;
            boolean simpleAnimation = false;
            Rect rect = new Rect();
            Util.Point offsetPoint = new Util.Point();

            if (frameCount == 0)
            {
                // uniform grid: cell width, cell height, columns, rows
                rect.left = r.readShort();
                rect.top = r.readShort();
                rect.right = r.readShort();
                rect.bottom = r.readShort();
                // The cell values 0, 0, 1, 1 mark an extended header, whose tag is followed by a
                // 32-bit frame count and flags in place of grid cells.
                if (rect.left == 0 && rect.top == 0 && rect.right == 1 && rect.bottom == 1)
                {
                    // extended header
                    if (r.readInt() == 316270060)
                    {
                        frameCount = r.readInt();
                        int flags = r.readInt();
                        regionOffsets = (flags & 0x8000) != 0;
                        // Flag 0x4000 makes each animation's first-piece index a 32-bit int
                        // instead of an unsigned short.
                        simpleAnimation = (flags & 0x4000) != 0;
                        r.readInt(); // unused
                        r.readInt(); // unused

                        regionGrid = true;
                    }
                    else
                        frameCount = 1;
                }
                else
                {
                    // A uniform grid carries at most one anchor, shared by all cells.
                    if (regionOffsets)
                    {
                        offsetPoint.x = r.readShort();
                        offsetPoint.y = r.readShort();
                    }
                    // Columns times rows: 4 columns by 2 rows gives 8 frames.
                    frameCount = rect.right * rect.bottom;
                }
            }

            frames = new IndexState[frameCount];
            if (regionGrid)
                for (var i = 0; i < frameCount; i++)
                {
                    frames[i] = new IndexState();
                    // readShort is signed, but sign extension keeps bit 15, so the masks applied
                    // to index and limit later still see the stored 16 bits.
                    frames[i].count = r.readShort();
                    frames[i].offset = r.readShort();
                    frames[i].index = r.readShort();
                    frames[i].limit = r.readShort();
                    if (regionOffsets)
                    {
                        frames[i].capacity = r.readShort();
                        frames[i].depth = r.readShort();
                    }
                }
            else
                for (var i = 0; i < frameCount; i++)
                {
                    frames[i] = new IndexState();
                    // Cells run row by row: with 32 by 48 cells and 4 columns, frame 5 sits at x 5
                    // % 4 * 32 = 32, y 5 / 4 * 48 = 48.
                    frames[i].count = i % rect.right * rect.left;
                    frames[i].offset = i / rect.right * rect.top;
                    frames[i].index = rect.left;
                    frames[i].limit = rect.top;
                    frames[i].capacity = offsetPoint.x;
                    frames[i].depth = offsetPoint.y;
                }

            // Read right after the regions; a later tagged section may replace it.
            int animationCount = r.readShort() & 0xFFFF;

            // optional tagged sections, the data may end before them
            try
            {
                // Tagged sections are recognised in a fixed order: pages, then a block of two ints
                // that is skipped, then an animation count override.
                int value = r.readInt();
                if (value == 315676069) // pages
                {
                    pageIndices = new int[frameCount];
                    int max = 0;
                    for (var i = 0; i < frameCount; i++)
                    {
                        // Pages are numbered from 1, 0 being the main bitmap, so the highest
                        // number read sets how many page files are loaded.
                        pageIndices[i] = r.readShort() & 0xFFFF;
                        if (max < pageIndices[i]) max = pageIndices[i];
                    }
                    pages = new Bitmap[max];
                    String pageExt = lastDot != -1 ? this.path.substring(lastDot + 1) : "";

                    for (var i = 0; i < max; i++)
                    {
                        // Page files share the main file's base and extension plus a two-digit
                        // number, so hero.png gives hero_01.png for page 1.
                        String pagePath = suffix + "_" + String.format(Locale.US, "%02d", i + 1) + "." + pageExt;
                        try
                        {
                            pages[i] = UApp.loadBitmap(pagePath, false, false, secondary, 1);
                        }
                        catch (IOException ignore) {}

                        // A missing page ends load here, before the animation tables are built.
                        if (pages[i] == null) return;
                    }

                    value = r.readInt();
                }
                if (value == 316363007)
                {
                    r.readInt();
                    r.readInt();
                    value = r.readInt();
                }
                // A count found here replaces the one read after the regions.
                if (value == 315676070)
                    animationCount = r.readShort() & 0xFFFF;
            }
            catch (EOFException exx)
            {
            }

            // From here the regions read so far are pieces, and frames is rebuilt with one entry
            // per animation.
            if (animationCount != 0)
            {
                sortedFrames = frames;

                if (pageIndices != null)
                {
                    // sort key: page in the top byte, original index below
                    for (var i = 0; i < frameCount; i++)
                    {
                        sortedFrames[i].position = i;
                        // Key for grouping by page while keeping grid order within a page: page 2,
                        // piece 5 gives 0x02000005.
                        sortedFrames[i].position = pageIndices[i] << 24 | i;
                    }
                }

                frameCount = animationCount;
                frames = new IndexState[animationCount];
                animations = new WeightedTable[animationCount];

                for (var i = 0; i < frameCount; i++)
                {
                    animations[i] = new WeightedTable(0);
                    // minValue is the index of the animation's first piece and maxValue its piece
                    // count.
                    animations[i].minValue = simpleAnimation ? r.readInt() : r.readShort() & 0xFFFF;
                    animations[i].maxValue = r.readShort() & 0xFFFF;

                    frames[i] = new IndexState();
                    // Animation entries hold only a frame size and an anchor, with no source
                    // position.
                    frames[i].count = 0;
                    frames[i].offset = 0;
                    frames[i].index = r.readShort();
                    frames[i].limit = r.readShort();
                    frames[i].capacity = r.readShort();
                    frames[i].depth = r.readShort();
                }
            }
            r.close();
        }
        catch (IOException e)
        {
            // a damaged grid keeps what was read so far
        }

        // Derived tables are built only for grids that define animations.
        if (sortedFrames != null)
        {
            if (pages != null)
            {
                // split every animation into runs of frames sharing a page
                int pageCount = pages.length + 1;
                int[] pageCounts = new int[pageCount];
                int anim = 0;
                int count = 0;
                int j = 0;
                while (true)
                {
                    WeightedTable animation = animations[anim];
                    int length = animation.maxValue;
                    // Once an animation's piece count is reached, its pieces, the last count
                    // entries before j, are sorted and split.
                    if (count == length)
                    {
                        if (length != 0)
                        {
                            Arrays.sort(sortedFrames, j - count, j, comparator);

                            int nonZero = 0;
                            for (int i0 = 0; i0 < pageCount; i0++)
                                if (pageCounts[i0] != 0) nonZero++;

                            // a single run on the main bitmap needs no segments
                            if (nonZero > 1 || pageCounts[0] == 0)
                            {
                                // For example, 5 pieces counted as 2 on page 0 and 3 on page 2
                                // give two segments, starting at minValue and minValue + 2.
                                animation.entries = new AnimationSegment[nonZero];
                                // Segment starts count from minValue while the sort range counts
                                // from j, so each animation's pieces are expected to follow the
                                // previous animation's in grid order, beginning at its minValue.
                                int start = animation.minValue;
                                int i1 = 0;
                                for (int i0 = 0; i0 < pageCount; i0++)
                                {
                                    int pageFrames = pageCounts[i0];
                                    if (pageFrames != 0)
                                    {
                                        AnimationSegment segment = new AnimationSegment(0, 0, 0);
                                        ((AnimationSegment[]) animation.entries)[i1] = segment;
                                        segment.page = i0;
                                        segment.count = pageFrames;
                                        segment.start = start;
                                        start += pageFrames;
                                        i1++;
                                    }
                                }
                            }
                        }

                        // Zero-length animations are passed over without consuming pieces.
                        anim++;
                        if (anim < frameCount)
                        {
                            for (var i0 = 0; i0 < pageCount; i0++)
                                pageCounts[i0] = 0;
                            count = 0;
                            continue;
                        }
                    }

                    // Once all pieces are counted the page table is dropped, since drawShifted
                    // then reads pages only from segments.
                    if (j >= sortedFrames.length)
                    {
                        pageIndices = null;
                        break;
                    }

                    pageCounts[pageIndices[j]]++;
                    j++;
                    count++;
                }
            }

            uvRects = new RectF[sortedFrames.length];
            rects = new Rect[sortedFrames.length];
            Util.Point size = new Util.Point();

            // frame tracks the owning animation and j the position within it; the inner loop steps
            // past full or empty animations, and pieces beyond the last animation take entry 0's
            // size.
            for (int i = 0, frame = 0, j = 0; i < sortedFrames.length; i++, j++)
            {
                // find the animation that owns this frame
                for (; frame < frameCount && j == animations[frame].maxValue; frame++, j = 0) {}

                uvRects[i] = new RectF();
                rects[i] = new Rect();
                IndexState state = sortedFrames[i];
                getFrameSize(frame, size);

                // The low 13 bits are the pixel size, bits 13-14 a power-of-two scale, and bit 15
                // of the width marks a piece stored as one pixel column and stretched to its width.
                // Example: a width field of 0x2010 is 16 px drawn 32 px wide.
                int w = state.index & 0x1FFF;
                int h = state.limit & 0x1FFF;
                boolean rotate = (state.index & 0x8000) != 0;
                int scaledW = w << ((state.index & 0x6000) >>> 13);
                int scaledH = h << ((state.limit & 0x6000) >>> 13);
                RectF uv = uvRects[i];
                float frameW = size.x;
                float frameH = size.y;
                // capacity and depth are the piece's anchor, placing the scaled piece inside the
                // animation frame: with a 64 px frame, a 0x2010 width and capacity -8, left is
                // 0.125 and right (32 + 8) / 64 = 0.625.
                uv.left = -state.capacity / frameW;
                uv.top = -state.depth / frameH;
                uv.right = (scaledW - state.capacity) / frameW;
                uv.bottom = (scaledH - state.depth) / frameH;
                // A rotate piece copies one source column, while its UV width still spans the
                // scaled width.
                if (rotate)
                    rects[i].right = (rects[i].left = state.count) + 1;
                else
                    rects[i].right = (rects[i].left = state.count) + w;
                rects[i].bottom = (rects[i].top = state.offset) + h;
            }
        }
    }

    public final void release()
    {
        // Recycles the main and page bitmaps and clears every derived table; width, height and
        // frameCount keep their last values.
        path = null;
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
        if (pages != null)
        {
            for (var i = 0; i < pages.length; i++)
            {
                if (pages[i] != null) pages[i].recycle();
                pages[i] = null;
            }
            pages = null;
        }
        frames = null;
        sortedFrames = null;
        animations = null;
        pageIndices = null;
        uvRects = null;
        rects = null;
    }
}
