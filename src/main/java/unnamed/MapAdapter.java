/*
 * Binds the rows of a puzzle map shown as a list or a grid for the activity MA. getView works out
 * the row kind from the activity's mode fields and the position. It calls applyItemState to reset
 * the recycled RowHolder to a neutral state, then fills in the title as a styled
 * SpannableStringBuilder, the icon, the progress circle, tags and preview. readDimensions reads
 * the pixel sizes into fields that every bind uses. Each holder remembers the last theme index and
 * the last bound game, so theme resources and preview bitmaps are applied again only when they
 * change. Previews that are not yet loaded are queued on the shared task queue as a TaskRunner
 * that holds the holder through a WeakReference.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;
import com.mimeno.jcross.PixelImageView;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.RatingBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter for the map list. getItem yields nothing useful, so every row stores its data object in
 * view tags that the activity's listeners read.
 */
public final class MapAdapter extends BaseAdapter implements ListSource {

    /**
     * Chooses the grid or the list layout when a row is inflated. Grid rows never look up the
     * list-only holder views (progressView, previewBigView, smallRightBtn, ratingHolder and
     * others), so those stay null and every use of them is guarded by !gridMode.
     */
    public boolean gridMode;
    /**
     * Cached blurred paper drawable, shared by every preview that installs it with setOwnBack.
     * paperDark records which theme it was built for.
     */
    public BlurDrawable paperBackground;
    public boolean paperDark;
    /**
     * Copied from UApp in readDimensions. When true, several title builders skip the 0.888 shrink
     * of the first line, and the markColorOn sizes use 0.85/0.75 instead of 0.7/0.6.
     */
    public boolean shortTitles;

    // dimen.
    public int itemSeparator;
    /**
     * Integer sizes are rounded to the nearest pixel in readDimensions. The float sizes stay
     * unrounded because they are added together before rounding, as in iconSize + categoryIconSize
     * for the minimum row height.
     */
    public int bigItemSeparator;
    public float iconSize;
    public float iconSizeExtra;
    public int iconPadding;
    public int categoryPadding;
    public int previewBigSize;
    public int previewMediumSize;
    public int previewBigPadding;
    public int previewMediumPadding;
    public float categoryIconSize;

    public final MA activity;
    /**
     * A single scratch label, reused for every item: fillLabel writes into it and getView may then
     * overwrite title and subtitle. Its contents belong only to the bind in progress.
     */
    public final DisplayTitle displayTitle = new DisplayTitle();
    public final LayoutInflater inflater;
    /**
     * Queue that receives a TaskRunner for each preview that has to be loaded for a row.
     */
    public final MultiRoleAdapter taskQueue;

    /**
     * Reads the dimensions right away, so every size field is set before the first getView.
     */
    public MapAdapter(MA activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        taskQueue = UApp.instance.getTaskQueue();
        readDimensions();
    }

    /**
     * Creates the drawable on first use and again whenever the requested theme differs from the
     * one it was built for. Otherwise the same instance comes back. A dark theme uses the lighter
     * tint 0xFFA0A0A0, a light theme 0xFF404040. Views that already hold the old instance keep it
     * until they call setOwnBack again.
     */
    public final BlurDrawable getPaperBackground(boolean dark) {
        if (paperBackground == null || paperDark != dark) {
            int rpColor = dark ? 0xFFA0A0A0 : 0xFF404040;
            paperBackground = new BlurDrawable(activity, R.drawable.rice_paper_small, true, 5.0F, 1.0F, rpColor);
            paperDark = dark;
        }
        return paperBackground;
    }

    /**
     * Resets a holder before a branch of getView fills it. tag null hides the context-menu button
     * and installs no click listener. hideHdr, hideMinHeight and hideRating only ever hide views.
     * showIcon makes iconView visible. showTags picks the black preview background. showRating
     * picks categoryPadding over iconPadding. sakuraBig picks iconSizeExtra for the icon box.
     */
    public final void applyItemState(RowHolder h, Object tag, final boolean hideHdr, View.OnLongClickListener menuListener, final boolean hideRating, boolean hideMinHeight, final boolean showIcon, final boolean showRating, final boolean showTags, boolean disableAnim, final boolean sakuraBig) {
        // Forgetting game and the pending flag forces the next puzzle bind on this holder to
        // treat its preview as not loaded and request it again.
        if (disableAnim) {
            h.game = null;
            h.animPending = false;
            h.animState = 0;
            h.previewView.setVisibility(View.GONE);
            h.previewView.clearBitmaps();
        }
        h.clickItem.setOnLongClickListener(menuListener);
        // The button's tag is the object that titleClickListener works on. With no tag, the button
        // is hidden and its old listener is left but unreachable.
        h.ctxMenuButton.setVisibility(tag == null ? View.GONE : View.VISIBLE);
        h.ctxMenuButton.setTag(tag);
        if (tag != null)
            h.ctxMenuButton.setOnClickListener(activity.titleClickListener);

        // Grid cells keep the slots INVISIBLE so every cell keeps the same geometry. List rows use
        // GONE so the row collapses.
        if (gridMode) {
            h.solveTypeIcon.setVisibility(View.INVISIBLE);
            h.commentsIcon.setVisibility(View.INVISIBLE);
            h.categoriesHolder.setVisibility(View.INVISIBLE);
        } else {
            // Icon box size rounded half up. For example, an iconSize of 47.6 px gives 48.
            int dimen = (int) ((sakuraBig ? iconSizeExtra : iconSize) + 0.5F);
            {
                ViewGroup.LayoutParams lp = h.sizeHolder.getLayoutParams();
                lp.height = dimen;
                lp.width = dimen;
                h.sizeHolder.requestLayout();
            }
            h.minHeightHolder.setMinimumHeight(dimen);

            // These flags only hide views. A branch that needs the progress circle or the
            // right-hand group sets them VISIBLE again itself after this call.
            if (hideHdr)
                h.progressView.setVisibility(View.GONE);
            if (hideMinHeight)
                h.doneSmallView.setVisibility(View.GONE);
            if (hideRating) {
                h.smallRightBtn.setVisibility(View.GONE);
                h.groupRightSide.setVisibility(View.VISIBLE);
                h.groupRightSideExtra.setVisibility(View.GONE);
            }
            // The list-only extras all start hidden. The puzzle branch later turns on ratings,
            // tags and the big preview as needed.
            h.ratingHolder.setVisibility(View.GONE);
            h.previewBigView.setVisibility(View.GONE);
            h.previewBigView.setOnClickListener(null);
            h.previewBigView.setClickable(false);
            h.previewBigView.clearBitmaps();
            h.tagsHolder.setVisibility(View.GONE);
            h.solveTypeIcon.setVisibility(View.GONE);
            h.commentsIcon.setVisibility(View.GONE);
            h.categoriesHolder.setVisibility(View.GONE);
        }
        // Click state of the preview and the size box is cleared in both modes. The puzzle branch
        // installs it again only for rows that are showGame or disabled.
        h.previewView.setOnClickListener(null);
        h.previewView.setClickable(false);
        h.sizeHolder.setBackground(null);
        h.sizeHolder.setOnClickListener(null);
        h.sizeHolder.setClickable(false);
        h.aniProgressView.clearAnimation();
        h.aniProgressView.setVisibility(View.INVISIBLE);
        // When showIcon is false, iconView keeps its previous visibility. The puzzle branch then
        // sets it from multiPuzzle.
        if (showIcon) {
            View v = h.iconView;
            if (showTags)
                v.setBackgroundResource(R.drawable.bk_preview_black);
            else
                v.setBackground(null);
            final int pad = showRating ? categoryPadding : iconPadding;
            h.iconView.setPadding(pad, pad, pad, pad);
            h.iconView.setVisibility(View.VISIBLE);
        }
        // colorsView and headerView are created lazily, so they are null until the first row that
        // needs them.
        if (h.colorsView != null)
            h.colorsView.setVisibility(View.GONE);
        if (h.headerView != null)
            h.headerView.setVisibility(View.GONE);
    }

    /**
     * Used by grid rows only. It sizes the title and the optional author line from the title font.
     * The layout work runs on the first bind of a holder and whenever the author line switches
     * between shown and hidden. For example, with a line height of 40 and a descent of 10: with an
     * author, maxLines is 2 and the title is 40*2+10 = 90 px tall. Without one, it gets 3 lines
     * and 40*3+10+10 = 140 px.
     */
    public final void bindAuthor(View v, RowHolder h, String s, ThemeStyle ts) {
        final boolean noAuthor = CommonUtils.isNullOrEmpty(s);
        final int visibility = noAuthor ? View.GONE : View.VISIBLE;
        // A null authorHolder marks the first bind of this holder. Its views are looked up and
        // styled only then.
        if (h.authorHolder == null || visibility != h.authorHolder.getVisibility()) {
            final int lineHeight = h.titleView.getLineHeight();
            final int descent = (int) h.titleView.getPaint().descent();

            if (h.authorHolder == null) {
                h.authorHolder = v.findViewById(R.id.textAuthorHolder);
                h.authorText = (TextView) v.findViewById(R.id.textAuthor);
                h.authorIcon = (ImageView) v.findViewById(R.id.icAuthor);
                h.authorText.setTextColor(ts.authorColor);
                h.authorIcon.setImageResource(ts.dark ? R.drawable.ic_author_gray_24 : R.drawable.ic_author_lite_24);

                // The author line is one text line plus the descent tall.
                h.authorHolder.getLayoutParams().height = lineHeight + descent;
                h.authorHolder.requestLayout();

                ViewGroup.LayoutParams lp = h.ctxMenuButton.getLayoutParams();
                // The menu button uses the medium grid width when the activity shows five columns.
                // Its height spans three title lines, two descents and the standard padding; with
                // the numbers above that is 140 px plus padding.
                lp.width = (int) activity.getResources().getDimension(activity.columnCount == 5 ? R.dimen.grid_ctx_btn_w_med : R.dimen.ctx_btn_w);
                lp.height = descent * 2 + lineHeight * 3 + (int) activity.getResources().getDimension(R.dimen.map_clickitem_pad_std);
                h.ctxMenuButton.requestLayout();
            }
            // one more title line when there is no author line
            final int newMaxLines = (noAuthor ? 1 : 0) + 2;
            h.titleView.setMaxLines(newMaxLines);
            h.titleView.getLayoutParams().height = lineHeight * newMaxLines + descent + (noAuthor ? descent : 0);
            h.titleView.requestLayout();
            h.authorHolder.setVisibility(visibility);
        }
        if (!noAuthor)
            h.authorText.setText(s);

        // cachedCtxWidth holds the filterMode2 value for which the button width was last computed.
        // When the value changes, the width is recomputed from the current columnCount and the
        // whole row is laid out again. New grid holders are seeded with the current value in
        // getView.
        final int filterMode = activity.filterMode2;
        if (h.cachedCtxWidth != filterMode) {
            h.cachedCtxWidth = filterMode;
            h.ctxMenuButton.getLayoutParams().width = (int) activity.getResources().getDimension(activity.columnCount == 5 ? R.dimen.grid_ctx_btn_w_med : R.dimen.ctx_btn_w);
            h.ctxMenuButton.requestLayout();
            v.requestLayout();
        }
    }

    /**
     * Reads shortTitles and every size field. The integer fields use +0.5 before truncating, so
     * 12.4 px becomes 12 and 12.5 px becomes 13.
     */
    public final void readDimensions() {
        shortTitles = UApp.instance.isShortTitles();
        Context context = activity;
        itemSeparator = (int) (context.getResources().getDimension(R.dimen.map_item_separator_std) + 0.5F);
        bigItemSeparator = (int) (context.getResources().getDimension(R.dimen.map_item_separator_big) + 0.5F);
        iconSize = context.getResources().getDimension(R.dimen.map_icon_sz);
        iconSizeExtra = context.getResources().getDimension(R.dimen.map_icon_sz_ex);
        iconPadding = (int) (context.getResources().getDimension(R.dimen.map_icon_res_pad) + 0.5F);
        categoryPadding = (int) (context.getResources().getDimension(R.dimen.map_icon_cat_pad) + 0.5F);
        previewBigSize = (int) (context.getResources().getDimension(R.dimen.map_preview_big_sz) + 0.5F);
        previewMediumSize = (int) (context.getResources().getDimension(R.dimen.map_preview_medium_sz) + 0.5F);
        previewBigPadding = (int) (context.getResources().getDimension(R.dimen.preview_big_pad) + 0.5F);
        previewMediumPadding = (int) (context.getResources().getDimension(R.dimen.preview_medium_pad) + 0.5F);
        categoryIconSize = context.getResources().getDimension(R.dimen.map_category_icon_sz_with_vmarg);
    }

    /**
     * The count comes from the activity. getView maps any position at or past that count to 0.
     */
    @Override
    public final int getCount() {
        int n = MA.pendingPage;
        return activity.getItemCount();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        // Positions serve as ids. BaseAdapter reports unstable ids by default, so ids may shift
        // when the data changes.
        return position;
    }

    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        final CategoryInfo[] categories = PuzzleLibrary.categories;
        int n = MA.pendingPage;
        // A stale position past the end binds item 0 instead of indexing past the data.
        if (position >= activity.getItemCount())
            position = 0;

        final RowHolder h;
        boolean animIn;
        // A new row gets the layout that matches gridMode, and its holder views are looked up
        // once. animIn true means the holder has no earlier preview state, so nothing counts as
        // loaded.
        if (row == null) {
            row = inflater.inflate(gridMode ? R.layout.item_map_grid : R.layout.item_map, null);
            // The app colour set is applied once, at inflation. Recycled rows keep it.
            BaseActivity.applyColorSet(row, UApp.instance.colorSet);
            h = new RowHolder();
            row.setTag(h);

            h.titleView = (TextView) row.findViewById(R.id.text);
            h.clickItem = row.findViewById(R.id.clickItem);
            h.sizeHolder = row.findViewById(R.id.imgSizeHolder);
            h.previewView = (PixelImageView) row.findViewById(R.id.imgPreview);
            h.previewView.setHWAccel(false);
            h.iconView = (ImageView) row.findViewById(R.id.imgIcon);
            h.dwlMiniIcon = row.findViewById(R.id.imgDwlMini);
            h.aniProgressView = row.findViewById(R.id.imgAniProgr);
            h.categoriesHolder = row.findViewById(R.id.categoriesHolder);
            h.categoryIcon = (ImageView) row.findViewById(R.id.imgCategory);
            h.favIcon = (ImageView) row.findViewById(R.id.imgFav);
            h.solveTypeIcon = (ImageView) row.findViewById(R.id.imgSolveType);
            h.commentsIcon = (ImageView) row.findViewById(R.id.comments);
            h.ctxMenuButton = (LinearLayout) row.findViewById(R.id.btnCtxMenu);
            if (gridMode) {
                h.cachedCtxWidth = activity.filterMode2;
            } else {
                h.top100Text = (TextView) row.findViewById(R.id.textTop100);
                h.progressView = (ProgrBarCircle) row.findViewById(R.id.progr);
                h.previewBigView = (PixelImageView) row.findViewById(R.id.imgPreviewBig);
                h.previewBigView.setHWAccel(false);
                h.doneSmallView = row.findViewById(R.id.imgDoneSmall);
                h.ratingHolder = (LinearLayout) row.findViewById(R.id.ratingHolder);
                h.minHeightHolder = row.findViewById(R.id.minHeightHolder);
                h.groupRightSide = row.findViewById(R.id.groupRightSide);
                h.groupRightSideExtra = row.findViewById(R.id.groupRightSideExtra);
                h.smallRightBtn = row.findViewById(R.id.smallRightBtn);
                h.smallRightBtn_icon = (ImageView) row.findViewById(R.id.smallRightBtnImg);
                h.tagsHolder = row.findViewById(R.id.tagsHolder);
            }
            animIn = true;
        } else {
            h = (RowHolder) row.getTag();
            // Lets state-list drawables such as a pressed highlight skip their transition from the
            // item this row showed before.
            row.jumpDrawablesToCurrentState();
            animIn = false;
        }

        final int themeIndex = activity.themeIndex;
        final ThemeStyle ts = MA.themeStyles[themeIndex];
        // Theme resources are applied again only when the theme index differs from the last one
        // this holder used. Anything theme-dependent that must follow a theme switch on a reused
        // row has to be set here or recomputed on every bind.
        if (h.lastThemeIndex != themeIndex) {
            h.lastThemeIndex = themeIndex;
            h.clickItem.setBackgroundResource(ts.backgroundRes);
            h.titleView.setTextColor(ts.textColor);
            if (gridMode) {
                if (h.authorIcon != null) {
                    h.authorText.setTextColor(ts.authorColor);
                    h.authorIcon.setImageResource(ts.dark ? R.drawable.ic_author_gray_24 : R.drawable.ic_author_lite_24);
                }
            } else {
                h.smallRightBtn.setBackgroundResource(ts.backgroundRes);

                final ProgrBarCircle pbc = h.progressView;
                pbc.bkColor = ts.progressBkColor;
                pbc.inkColor = ts.progressInkColor;
                pbc.setTextColor(ts.progressTextColor);
                // rating3 and headerView are created lazily. While they are null they are skipped
                // here, and they are styled where they are created.
                if (h.rating3 != null) {
                    if (ts.dark)
                        h.rating3.setIcons(R.drawable.fan_25a, R.drawable.fan_25b, true);
                    else
                        h.rating3.setIcons(R.drawable.fan_25al, R.drawable.fan_25bl, true);
                }
                if (h.headerView != null)
                    h.applyStyle(ts);
            }
            if (h.colorsView != null)
                h.colorsView.setTextColor(ts.dark ? 0x80E6D872 : 0x807D6152);

            // The stroke background is restyled only if the size box currently has one, which is
            // only the disabled-item case at the end of getView.
            if (h.sizeHolder.getBackground() != null) {
                h.sizeHolder.setBackgroundResource(ts.dark ? R.drawable.bk_preview_stroke_dark : R.drawable.bk_preview_stroke);
            }
        }

        // Default bottom gap. Some branches replace it with bigItemSeparator afterwards.
        row.setPadding(0, 0, 0, itemSeparator);
        h.clickItem.setOnClickListener(activity.clickHandler);
        if (!gridMode) {
            h.smallRightBtn.setOnClickListener(activity.headerClickListener);
            h.smallRightBtn.setOnLongClickListener(null);
            h.ctxMenuButton.setOnLongClickListener(null);
        }
        // The download mark starts hidden on every bind. Only the puzzle branch shows it again,
        // for items that cannot be loaded.
        h.dwlMiniIcon.setVisibility(View.INVISIBLE);

        if (activity.isListMode()) {
            if (!activity.isNewState()) {
                // folder list, followed by "more puzzles" entries
                if (position >= activity.dataList.size()) {
                    applyItemState(h, null, true, null, true, true, true, false, false, true, false);
                    final ActionItem spec = activity.folderSpecs[position - activity.dataList.size() + 31];
                    h.clickItem.setTag(spec);
                    // The spec whose code is 31 uses the formatted "more puzzles by" text. Every
                    // other spec uses its own title resource.
                    final String line1 = spec.code == 31
                            ? String.format(activity.getString(R.string.more_puzzles_by), "sample_author")
                            : activity.getString(spec.titleRes);
                    h.titleView.setText(line1);
                    h.iconView.setImageResource(spec.iconRes);
                    return row;
                }
                // hideHdr is false, so the progress circle keeps its visibility; it is made
                // visible below.
                applyItemState(h, null, false, null, true, true, true, false, false, true, false);
                final FolderItem2 folder = (FolderItem2) activity.dataList.get(position);
                final int solved = folder.countSolved();
                final int total = folder.getCellCount();
                final boolean hasProgress = folder.hasProgress();
                final boolean completed = hasProgress && folder.isCompleted();
                // A folder counts as partial only if it has progress, is not completed, and both
                // counts are nonzero.
                final boolean partial = hasProgress && !completed && solved != 0 && total != 0;
                h.clickItem.setTag(folder);
                final String line1 = folder.getLabel(activity);
                // Pinned folders never show an author line.
                final String author = folder.pinned ? null : folder.description;
                final boolean noAuthor = CommonUtils.isNullOrEmpty(author);
                final boolean noLine2 = CommonUtils.isNullOrEmpty(folder.subtitle);
                if (noLine2 && noAuthor) {
                    h.titleView.setText(line1);
                } else {
                    // Builds "label\nsubtitle\nAuthor: X". Everything after the first newline gets
                    // the author colour at 0.8 size. lineStart records that nothing follows the
                    // label's newline yet, so the author text needs no extra break. For example,
                    // with an empty subtitle the text is "label\nAuthor: X".
                    final SpannableStringBuilder ssb = new SpannableStringBuilder(StringUtil.concat(line1, "\n"));
                    final int ssb_len = ssb.length();
                    boolean lineStart;
                    if (!noLine2) {
                        ssb.append(folder.subtitle);
                        lineStart = false;
                    } else {
                        lineStart = true;
                    }
                    if (!noAuthor) {
                        if (!lineStart)
                            ssb.append("\n");
                        ssb.append(activity.getString(R.string.Author)).append(": ").append(author);
                    }
                    ssb.setSpan(new ForegroundColorSpan(ts.authorColor), ssb_len, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new RelativeSizeSpan(0.8F), ssb_len, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    h.titleView.setText(ssb);
                }
                h.iconView.setImageResource(folder.getIconRes());
                h.progressView.setVisibility(View.VISIBLE);
                h.progressView.setMode(1);
                // A percentage of 100 is capped at 99: 50 of 50 gives 99, and the completed flag
                // shows completion instead. A total of 0 yields 0 and avoids a division by zero.
                h.progressView.setProgressInstant(total == 0 ? 0 : Math.min(solved * 100 / total, 99), partial, completed);
                return row;
            }

            int index;
            // A non-null continueMap adds a row at position 0 and shifts every later row down by
            // one through index.
            if (activity.continueMap != null) {
                if (position == 0) {
                    // isStandard decides between the decoded preview bitmap and a question icon.
                    final boolean started = activity.continueMap.isStandard();
                    applyItemState(h, null, false, null, true, true, false, false, false, true, false);
                    h.clickItem.setTag(activity.continueMap);
                    final StringBuilder title = new StringBuilder(UApp.buildTitle(activity)).append("\n");
                    // With showNames off, the map name is replaced by "???".
                    h.titleView.setText(title.append(activity.showNames ? activity.continueMap.getDisplayName() : "???").toString());
                    h.iconView.setVisibility(started ? View.GONE : View.VISIBLE);
                    h.previewView.setVisibility(started ? View.VISIBLE : View.GONE);
                    if (started) {
                        h.previewView.setBackgroundResource(R.drawable.bk_preview_started);
                        Bitmap bitmap = null;
                        // If decoding fails, the bitmap stays null and setImageBitmap clears any
                        // previous image.
                        try {
                            bitmap = activity.continueMap.decodeBitmap(false);
                        } catch (java.io.IOException ignored) {
                        }
                        h.previewView.setImageBitmap(bitmap);
                    } else {
                        h.iconView.setBackground(null);
                        h.iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                        h.iconView.setImageResource(activity.continueMap.isPremultiplied()
                                ? (activity.continueMap.isLocked() ? R.drawable.ic_question_color_bk : R.drawable.ic_question_color)
                                : ts.dark ? R.drawable.ic_question : R.drawable.ic_question_black);
                    }
                    h.progressView.setVisibility(View.VISIBLE);
                    h.progressView.setMode(1);
                    int pgSize = activity.continueMap.getSize();
                    h.progressView.setProgressInstant(pgSize, started, false);
                    row.setPadding(0, 0, 0, bigItemSeparator);
                    return row;
                }
                index = position - 1;
            } else {
                index = position;
            }

            // Index 0 to 4 are the fixed action rows, folderSpecs[24] to [28]. From 5 on, each
            // index is a bookmark at index - 5. Indexes past the bookmarks bind nothing here and
            // reach the final return.
            if (index >= 5) {
                if (index - 5 < UApp.instance.library.bookmarks.size()) {
                    final BookmarkEntry entry = (BookmarkEntry) UApp.instance.library.bookmarks.get(index - 5);
                    // parseLocation runs before sectionIndex and the other fields of the entry are
                    // read below.
                    activity.parseLocation(entry);
                    final int kind = entry.sectionIndex;

                    int iconRes;
                    String line1;
                    String line2 = null;
                    String authorLine = null;
                    Object tag1;
                    Object tag2 = null;
                    boolean showRating = false;
                    boolean showTags = false;
                    boolean top100visible = false;
                    // sectionIndex 20 binds an author bookmark. The label is both the title and
                    // the click payload, and the icon shows whether that author is a favourite.
                    if (kind == 20) {
                        iconRes = UApp.instance.library.isFavAuthor(entry.label) ? R.drawable.ic_sakura_on : R.drawable.ic_author_c;
                        line1 = entry.label;
                        tag1 = line1;
                    } else if (kind == 18) {
                        iconRes = MA.getCategoryIcon(entry.categoryIndex);
                        line1 = MA.getCategoryLabel(entry.categoryIndex, activity, false, false);
                        final int code = entry.categoryIndex;
                        final CategoryInfo ci = categories[code];
                        showRating = ci.solvedCount != 0;
                        showTags = ci.solvedCount != 0 && !ts.dark;
                        top100visible = ci.topped;
                        if (top100visible) {
                            tag2 = code;
                            h.smallRightBtn_icon.setImageResource(R.drawable.ic_top100_bronze);
                        }
                        tag1 = entry.categoryIndex;
                    } else if (kind == 19) {
                        iconRes = entry.enabled ? R.drawable.ic_series_c : R.drawable.ic_series;
                        line1 = entry.label;
                        line2 = entry.sectionKey;
                        tag1 = null;
                    } else {
                        // Any other sectionIndex is a folder bookmark. Without a folder object it
                        // falls back to folderSpecs[sectionIndex]; a title resource of 0 gives an
                        // empty title.
                        final FolderItem2 folder = entry.folder;
                        if (folder == null) {
                            final ActionItem spec = activity.folderSpecs[kind];
                            tag1 = spec;
                            iconRes = spec.iconRes;
                            line1 = spec.titleRes == 0 ? "" : activity.getString(spec.titleRes);
                            top100visible = spec.topMode != 0;
                            if (top100visible) {
                                h.smallRightBtn_icon.setImageResource(ts.dark ? R.drawable.ic_top100 : R.drawable.ic_top100_lite);
                                tag2 = spec;
                            }
                        } else {
                            iconRes = folder.getIconRes();
                            line1 = entry.folder.getLabel(activity);
                            final String description = entry.folder.pinned ? null : entry.folder.description;
                            authorLine = !CommonUtils.isNullOrEmpty(description) ? activity.getString(R.string.Author) + ": " + description : null;
                            tag1 = entry.folder;
                        }
                    }

                    // Bookmarks take dismissListener as their long-click handler and keep the
                    // progress circle hidden.
                    applyItemState(h, null, true, activity.dismissListener, false, true, true, showRating, showTags, true, false);
                    // The click tag wraps the position and the payload, and carries the bookmark
                    // entry so the handler can reach it.
                    final FolderTag key = new FolderTag(position, tag1);
                    key.bookmark = entry;
                    h.clickItem.setTag(key);

                    final boolean noLine2 = CommonUtils.isNullOrEmpty(line2);
                    final boolean noAuthor = CommonUtils.isNullOrEmpty(authorLine);
                    // Everything up to and including the newline before the author text is shrunk
                    // to 0.888. The author text then gets 0.8 and the author colour. For example,
                    // "Name\nKey\n" is shrunk to 0.888 and "Author: X" is set at 0.8.
                    final SpannableStringBuilder ssb = new SpannableStringBuilder(line1);
                    if (!noLine2) {
                        ssb.append("\n");
                        final int ssb_len = ssb.length();
                        ssb.append(line2);
                        ssb.setSpan(new ForegroundColorSpan(ts.accentColor), ssb_len, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (!noAuthor)
                        ssb.append("\n");
                    final int ssb_len = ssb.length();
                    ssb.setSpan(new RelativeSizeSpan(0.888F), 0, ssb_len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!noAuthor) {
                        ssb.append(authorLine);
                        ssb.setSpan(new ForegroundColorSpan(ts.authorColor), ssb_len, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new RelativeSizeSpan(0.8F), ssb_len, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    h.titleView.setText(ssb);
                    h.iconView.setImageResource(iconRes);

                    if (top100visible) {
                        // The top button gets its own FolderTag, with the category index or spec
                        // as payload, and the same long-click handler.
                        h.smallRightBtn.setTag(new FolderTag(position, tag2));
                        h.smallRightBtn.setOnLongClickListener(activity.dismissListener);
                    }

                    h.smallRightBtn.setVisibility(top100visible ? View.VISIBLE : View.GONE);
                    h.groupRightSide.setVisibility(top100visible ? View.GONE : View.VISIBLE);
                    h.groupRightSideExtra.setVisibility(View.GONE);
                    return row;
                }
            } else {
                // Fixed action rows: index 0 to 4 read folderSpecs[24] to [28].
                applyItemState(h, null, true, null, true, true, true, false, false, true, false);
                final ActionItem spec = activity.folderSpecs[index + 24];
                h.clickItem.setTag(spec);
                final String line1 = activity.getString(spec.titleRes);
                h.titleView.setText(line1);
                h.iconView.setImageResource(spec.iconRes);

                // The last fixed action row gets a "bookmarks" header when bookmarks exist. The
                // header is inflated once and appended only if the row is a LinearLayout. Later
                // binds show it again, and applyItemState hides it on every other row.
                if (index == 4 && !UApp.instance.library.bookmarks.isEmpty()) {
                    final TextView header = h.headerView;
                    if (header == null) {
                        if (row instanceof LinearLayout) {
                            h.headerView = (TextView) inflater.inflate(R.layout.item_map_hdr, null);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F);
                            ((LinearLayout) row).addView(h.headerView, lp);
                        }
                    } else {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (h.headerView != null) {
                        h.applyStyle(ts);
                        h.headerView.setText(R.string.bookmarks);
                        return row;
                    }
                }
            }
        } else {
            final boolean offlineSource = activity.isOfflineSource();
            final boolean onlineSource = activity.isOnlineSource();
            final String newline;
            final BaseGame item;
            if (offlineSource) {
                final int listMode = activity.sortMode;
                final boolean favMode = listMode == 8;
                if (favMode || listMode == 13 && position < UApp.instance.library.trashAuthors.size()) {
                    final boolean shortT = shortTitles;
                    int authorIndex = position;
                    if (favMode) {
                        // When there is more than one favourite author, a summary row built from
                        // folderSpecs[21] comes first and every author index moves down by one.
                        final int k = UApp.instance.library.favAuthors.size() > 1 ? 1 : 0;
                        if (k > 0) {
                            if (position < k) {
                                applyItemState(h, null, true, null, true, true, true, false, false, true, false);
                                final ActionItem spec = activity.folderSpecs[21];
                                h.clickItem.setTag(spec);
                                final String title = activity.getString(spec.titleRes);
                                final int favAuthorsTotal = UApp.instance.library.categoryCounts[8];
                                // The count of new authors is added only when the list is marked
                                // dirty and the count is positive.
                                final String newAuthorsTotal = favAuthorsTotal > 0 && activity.listDirty ? IndexUtil.plus(favAuthorsTotal, "+ ") : null;
                                final boolean noNew = CommonUtils.isNullOrEmpty(newAuthorsTotal);
                                // A single plain line is used only when there is no new count and
                                // shortTitles is on.
                                if (noNew && shortT) {
                                    h.titleView.setText(title);
                                } else {
                                    final SpannableStringBuilder ss = new SpannableStringBuilder(title);
                                    if (!noNew)
                                        ss.append("\n");
                                    final int ssb_len = ss.length();
                                    if (!shortT)
                                        ss.setSpan(new RelativeSizeSpan(0.888F), 0, ssb_len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    if (!noNew) {
                                        int l = ss.length();
                                        ss.append(newAuthorsTotal);
                                        ss.setSpan(new ForegroundColorSpan(ts.newCountColor), l, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        ss.setSpan(new RelativeSizeSpan(0.8F), ssb_len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    h.titleView.setText(ss);
                                }
                                h.iconView.setImageResource(spec.iconRes);
                                return row;
                            }
                            authorIndex = position - k;
                        }
                    }
                    final PuzzleLibrary library = UApp.instance.library;
                    final AuthorEntry ae = (AuthorEntry) (favMode ? library.favAuthors : library.trashAuthors).get(authorIndex);
                    // Favourite rows get a FolderTag holding the position and the name, for
                    // dismissListener. Trash rows use the bare name string with longClickHandler.
                    final Object tag = favMode ? new FolderTag(position, ae.name) : ae.name;
                    applyItemState(h, tag, false, favMode ? activity.dismissListener : activity.longClickHandler, true, true, true, false, false, true, false);
                    h.clickItem.setTag(tag);

                    if (favMode)
                        h.ctxMenuButton.setOnLongClickListener(activity.dismissListener);

                    final String line1 = ae.name;
                    final String strTotal = String.valueOf(ae.total);
                    // " + n" new puzzles shows only in favourites mode, when the list is dirty and
                    // the author has a count.
                    final String newAuthors = favMode && activity.listDirty && ae.count > 0 ? " + " + ae.count : null;
                    // String.valueOf of an int is never empty, so noTotal is false and every
                    // author row gets the total line.
                    final boolean noTotal = CommonUtils.isNullOrEmpty(strTotal);

                    if (noTotal && shortT) {
                        h.titleView.setText(line1);
                    } else {
                        final SpannableStringBuilder ss = new SpannableStringBuilder(line1);
                        if (!noTotal)
                            ss.append("\n");
                        int l = ss.length();
                        if (!shortT)
                            ss.setSpan(new RelativeSizeSpan(0.888F), 0, l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (!noTotal) {
                            ss.append(strTotal);
                            ss.setSpan(new ForegroundColorSpan(ts.accentColor), l, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (newAuthors != null) {
                                final int l2 = ss.length();
                                ss.append(newAuthors);
                                ss.setSpan(new ForegroundColorSpan(ts.newCountColor), l2, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            ss.setSpan(new RelativeSizeSpan(0.8F), l, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        h.titleView.setText(ss);
                    }
                    h.iconView.setImageResource(favMode ? R.drawable.ic_sakura_on : R.drawable.ic_author_c);

                    final int solved = ae.solved;
                    final int completed = ae.total;
                    // flag4 marks an author whose puzzles are all solved. The percentage uses the
                    // same 99 cap as the folder rows; for example, 7 of 10 shows 70.
                    final boolean flag4 = favMode && completed != 0 && solved == completed;
                    final boolean partial = favMode && !flag4 && solved != 0 && completed != 0;

                    h.progressView.setVisibility(View.VISIBLE);
                    h.progressView.setMode(2);
                    h.progressView.setProgressInstant(completed == 0 ? 0 : Math.min(solved * 100 / completed, 99), partial, flag4);
                    return row;
                }

                // Category rows. In sortMode 4 the positions are offset into the categories array,
                // so position 0 binds categories[33].
                if (listMode == 4 || listMode == 3) {
                    if (listMode == 4)
                        position += 33;

                    final CategoryInfo ci = categories[position];
                    final boolean showRating = ci.solvedCount != 0;
                    applyItemState(h, null, true, null, false, false, true, showRating, ci.solvedCount != 0 && !ts.dark, true, false);

                    // Categories flagged hasPadding close their group with the bigger gap.
                    if (ci.hasPadding)
                        row.setPadding(0, 0, 0, bigItemSeparator);

                    final String line1 = MA.getCategoryLabel(position, activity, false, false);
                    final String strCount = String.valueOf(ci.count);
                    final boolean noCount = CommonUtils.isNullOrEmpty(strCount);
                    final SpannableStringBuilder ss = new SpannableStringBuilder(line1);
                    if (!noCount)
                        ss.append("\n");
                    final int ssb_len = ss.length();
                    ss.setSpan(new RelativeSizeSpan(0.888F), 0, ssb_len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!noCount) {
                        ss.append(strCount);
                        ss.setSpan(new ForegroundColorSpan(ts.accentColor), ssb_len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(0.8F), ssb_len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    h.titleView.setText(ss);
                    final int iconRes = MA.getCategoryIcon(position);
                    h.iconView.setImageResource(iconRes);
                    final boolean top100visible = ci.topped;
                    if (top100visible) {
                        h.smallRightBtn_icon.setImageResource(R.drawable.ic_top100_bronze);
                        h.smallRightBtn.setTag(Integer.valueOf(position));
                    }
                    h.smallRightBtn.setVisibility(top100visible ? View.VISIBLE : View.GONE);
                    h.groupRightSide.setVisibility(top100visible ? View.GONE : View.VISIBLE);
                    h.groupRightSideExtra.setVisibility(top100visible ? View.GONE : View.VISIBLE);
                    h.clickItem.setTag(Integer.valueOf(position));
                    // The done mark appears only on topped categories whose solved count has
                    // reached the total.
                    final boolean showDone = top100visible && ci.count > 0 && ci.solvedCount >= ci.count;
                    h.doneSmallView.setVisibility(showDone ? View.VISIBLE : View.GONE);
                    return row;
                }

                // Group rows from allGroups: title, subtitle and count, a progress circle,
                // optional tags, and a preview of the puzzle at libraryIndex in the current
                // DwlCategory; 0 means no preview.
                if (listMode == 5) {
                    final MapEntry me = (MapEntry) activity.allGroups.get(position);
                    // disableAnim is false here, so the holder's preview state survives and the
                    // reuse check below can keep a loaded bitmap.
                    applyItemState(h, null, true, null, true, true, false, false, false, false, activity.columnCount != 0);
                    final String title = me.title;
                    final String count = String.valueOf(me.total);
                    final boolean singleline = shortTitles;
                    // For example, with title T, subtitle S and count 12, the text is "T\nS\n12".
                    // The accent colour runs from S to the end, "T\nS\n" is shrunk to 0.888 unless
                    // shortTitles, and "12" is at 0.8.
                    final SpannableStringBuilder ss = new SpannableStringBuilder(title);
                    ss.append("\n");
                    final int start = ss.length();
                    ss.append(me.subtitle);
                    ss.append("\n");
                    final int strCount_start = ss.length();
                    if (!singleline)
                        ss.setSpan(new RelativeSizeSpan(0.888F), 0, strCount_start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.append(count);
                    ss.setSpan(new ForegroundColorSpan(ts.accentColor), start, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new RelativeSizeSpan(0.8F), strCount_start, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    h.titleView.setText(ss);
                    h.clickItem.setTag(me);

                    final int solved = me.solvedCount;
                    final int completed = me.total;
                    final boolean flag5 = completed != 0 && solved == completed;
                    final boolean partial = !flag5 && solved != 0 && completed != 0;
                    h.progressView.setVisibility(View.VISIBLE);
                    h.progressView.setMode(1);
                    h.progressView.setProgressInstant(completed == 0 ? 0 : Math.min(solved * 100 / completed, 99), partial, flag5);

                    final boolean tags = activity.showTags && (me.tag1 > 0 || me.tag2 > 0);
                    h.tagsHolder.setVisibility(tags ? View.VISIBLE : View.GONE);
                    if (tags) {
                        if (h.tag1 == null) {
                            h.tag1 = (TextView) row.findViewById(R.id.tag1);
                            h.tag2 = (TextView) row.findViewById(R.id.tag2);
                        }
                        // a single tag is shown in the second slot
                        int tag1, tag2;
                        if (me.tag2 == 0) {
                            tag1 = 0;
                            tag2 = me.tag1;
                        } else {
                            tag1 = me.tag1;
                            tag2 = me.tag2;
                        }
                        h.tag1.setVisibility(tag1 > 0 ? View.VISIBLE : View.INVISIBLE);
                        h.tag2.setVisibility(tag2 > 0 ? View.VISIBLE : View.INVISIBLE);
                        if (tag1 > 0)
                            h.tag1.setText(MA.getCategoryLabel(PuzzleLibrary.categoryIndexOf(tag1), activity, true, false));
                        if (tag2 > 0)
                            h.tag2.setText(MA.getCategoryLabel(PuzzleLibrary.categoryIndexOf(tag2), activity, true, false));
                    }

                    final int libraryIndex = me.libraryIndex;
                    final BaseGame previewGame = libraryIndex == 0 ? null : (BaseGame) DwlCategory.current.cellMap.get(libraryIndex);
                    final boolean showPreview = previewGame != null && previewGame.isEnabled();
                    if (showPreview) {
                        h.previewView.setBackgroundResource(ts.dark ? R.drawable.bk_preview : R.drawable.bk_preview_lite);
                    } else {
                        h.iconView.setBackground(null);
                        h.iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                        int res = me.isSeriesChapter ? R.drawable.ic_series_c : R.drawable.ic_series;
                        h.iconView.setImageResource(res);
                    }
                    h.iconView.setVisibility(showPreview ? View.GONE : View.VISIBLE);
                    h.previewView.setVisibility(showPreview ? View.VISIBLE : View.GONE);

                    boolean loaded;
                    if (!animIn) {
                        // A loaded preview is reused only if the same game was bound last time and
                        // neither flag was set by the puzzle branch. Otherwise the bitmaps are
                        // dropped and the preview has to be requested again.
                        if (previewGame == h.game && !h.lastEnabled && !h.lastFlagged) {
                            loaded = h.animPending;
                        } else {
                            h.animPending = false;
                            h.animState = showPreview ? 4 : 0;
                            h.previewView.clearBitmaps();
                            loaded = false;
                        }
                    } else {
                        loaded = false;
                    }
                    h.game = previewGame;
                    h.lastEnabled = false;
                    h.lastFlagged = false;

                    // A preview game that is not enabled and not in allPuzzles triggers a single
                    // SelectionActions refresh per holder. animState 1 blocks repeats until the
                    // state is reset.
                    if (previewGame != null && !showPreview && !activity.allPuzzles.contains(previewGame) && h.animState == 0) {
                        h.animState = 1;
                        SelectionActions.instance.refresh();
                    }

                    // animPending marks the request so a rebind with the same state does not queue
                    // it twice. The WeakReference keeps the task from holding a discarded holder
                    // alive.
                    if (showPreview && !loaded) {
                        h.animPending = true;
                        final PixelImageView preview = h.previewView;
                        final WeakReference<RowHolder> ref = new WeakReference<>(h);
                        taskQueue.enqueue(new TaskRunner(this, ref, previewGame, preview, 3));
                    }
                    return row;
                }

                // Action rows indexed by position into folderSpecs. If folderSpecs[10] has a total
                // of 0, it is skipped, so position 10 binds spec 11 and every later position
                // shifts by one.
                if (listMode == 27) {
                    if (position >= 10 && activity.folderSpecs[10].total == 0)
                        position++;
                    final ActionItem spec = activity.folderSpecs[position];

                    applyItemState(h, null, true, null, false, false, true, false, false, true, false);

                    final String line1 = activity.getString(spec.titleRes);
                    String strCount = null;
                    String strExtraCount = null;
                    // Specs with code 13 use the activity's count label. Other specs show their
                    // total, plus a "+ n" from categoryCounts[position] when hints are shown and n
                    // is positive.
                    if (spec.showCount) {
                        if (spec.code == 13) {
                            strCount = activity.buildCountLabel(false);
                        } else {
                            strCount = String.valueOf(spec.total);
                            if (activity.hintsShown) {
                                final int[] counts = UApp.instance.library.categoryCounts;
                                if (position < counts.length && counts[position] > 0)
                                    strExtraCount = IndexUtil.plus(counts[position], " + ");
                            }
                        }
                    }
                    final boolean singleline = shortTitles;
                    final boolean noCount = CommonUtils.isNullOrEmpty(strCount);
                    if (noCount && singleline) {
                        h.titleView.setText(line1);
                    } else {
                        final SpannableStringBuilder ss = new SpannableStringBuilder(line1);
                        if (!noCount)
                            ss.append("\n");
                        final int ssb_len = ss.length();
                        if (!singleline)
                            ss.setSpan(new RelativeSizeSpan(0.888F), 0, ssb_len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (!noCount) {
                            ss.append(strCount);
                            ss.setSpan(new ForegroundColorSpan(ts.accentColor), ssb_len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (strExtraCount != null) {
                                final int diff_len = ss.length();
                                ss.append(strExtraCount);
                                ss.setSpan(new ForegroundColorSpan(ts.newCountColor), diff_len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            ss.setSpan(new RelativeSizeSpan(0.8F), ssb_len, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        h.titleView.setText(ss);
                    }
                    h.iconView.setImageResource(spec.iconRes);

                    final boolean top100visible = spec.topMode != 0;
                    if (top100visible) {
                        h.smallRightBtn_icon.setImageResource(ts.dark ? R.drawable.ic_top100 : R.drawable.ic_top100_lite);
                        h.smallRightBtn.setTag(spec);
                    }

                    h.smallRightBtn.setVisibility(top100visible ? View.VISIBLE : View.GONE);
                    h.groupRightSide.setVisibility(top100visible ? View.GONE : View.VISIBLE);
                    h.groupRightSideExtra.setVisibility(top100visible ? View.GONE : View.VISIBLE);
                    h.clickItem.setTag(spec);
                    // The done mark requires progress tracking, a positive total, and a solved
                    // count that has reached it.
                    final boolean showDone = spec.hasProgress && spec.total > 0 && spec.solved >= spec.total;
                    h.doneSmallView.setVisibility(showDone ? View.VISIBLE : View.GONE);
                    return row;
                }

                // Removes the author rows that come first in sortMode 13, so the puzzle index
                // starts at 0.
                if (listMode == 13)
                    position -= UApp.instance.library.trashAuthors.size();
                item = (BaseGame) activity.extraItems.get(position);
                newline = "\n";
            } else {
                newline = "\n";
                // Online rows: clueSet cells first, then "more puzzles" link rows while hasMore is
                // true. A link index past moreLinks falls back to link 0.
                if (position >= activity.clueSet.cells.size() && activity.clueSet.hasMore()) {
                    applyItemState(h, null, true, null, true, true, true, false, false, true, false);
                    final int moreIndex = position - activity.clueSet.cells.size();
                    final ArrayList links = activity.clueSet.moreLinks;
                    final int linkIndex = moreIndex >= (links == null ? 0 : links.size()) ? 0 : moreIndex;
                    final CategoryLink link = (CategoryLink) activity.clueSet.moreLinks.get(linkIndex);
                    h.clickItem.setTag(link);
                    final String line1 = activity.getString(R.string.more_puzzles) + "\n" + MA.getCategoryLabel(link.category, activity, false, true);
                    h.titleView.setText(line1);
                    h.iconView.setImageResource(R.drawable.ic_top100_bronze);
                    if (gridMode)
                        bindAuthor(row, h, null, ts);
                    return row;
                }
                item = (BaseGame) activity.clueSet.cells.get(position);
            }

            // Puzzle rows start in list mode with the top button and done mark hidden and the
            // normal right group shown.
            if (!gridMode) {
                h.smallRightBtn.setVisibility(View.GONE);
                h.groupRightSide.setVisibility(View.VISIBLE);
                h.groupRightSideExtra.setVisibility(View.GONE);
                h.doneSmallView.setVisibility(View.GONE);
                if (h.headerView != null)
                    h.headerView.setVisibility(View.GONE);
            }
            boolean markColorOn = false;
            if (!gridMode) {
                final int filter = activity.currentFilterIndex;
                // Filter indexes 24, 29 and 30 take the colorOn flag; every other filter takes
                // colorOff. When markColorOn is set, the title text below is shrunk.
                final boolean colorMode = filter == 24 || filter == 29 || filter == 30;
                markColorOn = colorMode ? activity.colorOn : activity.colorOff;
            }
            int columnCount2 = activity.columnCount;
            // In list mode a columnCount of 4 or more counts as 0. The values 1 and 2 select the
            // big preview and 3 the single-column sizes.
            if (!gridMode && columnCount2 >= 4)
                columnCount2 = 0;
            final boolean editLayoutMode = onlineSource && activity.editMode;
            // showGame comes from the activity filter rules. premultipliedPuzzle is a standard
            // item that is not shown. multiPuzzle means some preview is drawn, and enabledGame
            // adds isEnabled. For example, a list with columnCount 2, a shown and enabled item
            // gives videoMissing, so the big preview is used.
            final boolean showGame = MA.shouldShowPuzzle(item, offlineSource, onlineSource, activity.editMode, activity.allowDelete, activity.filterText, activity.currentFilterIndex);
            final boolean showMultiAvail = !editLayoutMode && item.isMulti();
            final boolean showTimedAvail = !editLayoutMode && item.isStandard();
            final boolean premultipliedPuzzle = !showGame && showTimedAvail;
            final boolean multiPuzzle = showGame || premultipliedPuzzle;
            final boolean enabledGame = multiPuzzle && item.isEnabled();
            final boolean singleCol = columnCount2 == 3;
            boolean headerMissing = multiPuzzle && singleCol;
            boolean videoMissing = !gridMode && showGame && (columnCount2 == 1 || columnCount2 == 2);
            // A preview that is not enabled never gets the big or single-column layout and falls
            // back to the normal small preview.
            if ((headerMissing || videoMissing) && !enabledGame) {
                videoMissing = false;
                headerMissing = false;
            }
            final boolean showVideo = multiPuzzle && !videoMissing;

            // reuse the loaded preview only when nothing relevant has changed
            boolean loaded;
            if (!animIn) {
                // The old preview counts as loaded only if the item, the big-preview flag and the
                // premultiplied flag all match the last bind. For the focused puzzle, the list
                // must also not have scrolled past the recorded position: with a lastScroll of 5
                // and a scrollPosition of 8, 5 < 8 forces a reload.
                final boolean sameState = item == h.game && videoMissing == h.lastFlagged
                        && (!multiPuzzle || enabledGame) && h.lastEnabled == premultipliedPuzzle;
                if (sameState && (item != activity.focusedPuzzle || h.lastScroll >= activity.scrollPosition)) {
                    loaded = h.animPending;
                } else {
                    h.animPending = false;
                    h.animState = enabledGame ? 4 : 0;
                    // When only the focus or scroll check forced the reload, the bitmaps are kept.
                    // They are cleared only when the item or a layout flag changed.
                    if (!sameState) {
                        h.previewView.clearBitmaps();
                        if (!gridMode)
                            h.previewBigView.clearBitmaps();
                    }
                    loaded = false;
                }
            } else {
                loaded = false;
            }
            // Records the state that the reuse check compares against on the next bind of this
            // holder.
            h.game = item;
            h.lastScroll = activity.scrollPosition;
            h.lastEnabled = premultipliedPuzzle;
            h.lastFlagged = videoMissing;
            h.clickItem.setTag(item);

            // Untimed items hide their title, and a non-empty subtitle, as "???" unless names are
            // shown or the puzzle itself is shown.
            final boolean nameVisible = activity.showNames || showGame;
            item.fillLabel(displayTitle);
            if (!item.isTimed() && !nameVisible) {
                displayTitle.title = "???";
                if (!CommonUtils.isNullOrEmpty(displayTitle.subtitle))
                    displayTitle.subtitle = "???";
            }

            // Ranked views prefix the title with a number, so a hint of 3 gives "3. Title". In
            // best mode the number comes from entriesByName, and a missing entry gives 0, which
            // adds no prefix.
            final boolean topKind = activity.isTopKind();
            final boolean bestKind = activity.currentFilterIndex == 18 && activity.bestMode;
            if (topKind || bestKind) {
                int hint;
                if (bestKind) {
                    final Integer value = (Integer) activity.entriesByName.get(item);
                    hint = value == null ? 0 : value;
                } else {
                    hint = item.getHint(activity.hintCount);
                }
                if (hint > 0)
                    displayTitle.title = String.valueOf(hint) + ". " + displayTitle.title;
            }

            final String authorLine = item.label;
            final boolean authorMissing = CommonUtils.isNullOrEmpty(authorLine);
            if (gridMode)
                bindAuthor(row, h, authorLine, ts);

            // The dimensions line appears only for untimed items while the clue set is not
            // finished. In grid mode it also requires names to be hidden.
            String solveType = null;
            if (!item.isTimed()) {
                final FolderItem2 clueSet = activity.clueSet;
                if ((clueSet == null || !clueSet.finished) && (!gridMode || !nameVisible))
                    solveType = item.getDimensions();
            }
            final boolean solveTypeMissing = CommonUtils.isNullOrEmpty(solveType);
            final boolean showMark = nameVisible && !CommonUtils.isNullOrEmpty(displayTitle.subtitle);
            // List rows add a second line for an author; grid rows never do, because bindAuthor
            // shows the author there.
            final boolean showLine2 = showMark || !solveTypeMissing || !(authorMissing || gridMode);

            if (!showLine2 && !markColorOn) {
                h.titleView.setText(displayTitle.title);
            } else {
                // For example, in list mode with title "Rose", subtitle "B", dimensions D and
                // author X, and markColorOn off, the text is "Rose\n(B)\nD\nAuthor: X".
                // "D\nAuthor: X" is in the author colour, and everything after "Rose\n" is at 0.8.
                // The subtitle is joined with a space instead of a newline when markColorOn or in
                // grid mode.
                final SpannableStringBuilder ssb = new SpannableStringBuilder(displayTitle.title);
                if (showLine2)
                    ssb.append(showMark && (markColorOn || gridMode) ? " " : "\n");
                final int s1len = ssb.length();
                if (markColorOn)
                    ssb.setSpan(new RelativeSizeSpan(shortTitles ? 0.85F : 0.7F), 0, s1len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (showLine2) {
                    int infoStart;
                    boolean lineStart;
                    if (showMark) {
                        ssb.append("(").append(displayTitle.subtitle).append(")");
                        ssb.setSpan(new ForegroundColorSpan(gridMode ? ts.secondaryColor : ts.mutedColor), s1len, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        infoStart = ssb.length();
                        lineStart = false;
                    } else {
                        infoStart = s1len;
                        lineStart = true;
                    }
                    if (!solveTypeMissing) {
                        if (!lineStart)
                            ssb.append("\n");
                        ssb.append(solveType);
                        lineStart = false;
                    }
                    if (!authorMissing && !gridMode) {
                        if (!lineStart)
                            ssb.append(!solveTypeMissing && markColorOn ? " " : newline);
                        ssb.append(activity.getString(R.string.Author)).append(": ").append(authorLine);
                    }
                    if (ssb.length() > infoStart)
                        ssb.setSpan(new ForegroundColorSpan(ts.authorColor), infoStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (!gridMode)
                        ssb.setSpan(new RelativeSizeSpan(markColorOn ? (shortTitles ? 0.75F : 0.6F) : 0.8F), s1len, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                h.titleView.setText(ssb);
            }

            // Clicks and the preview request go to the big preview when it replaces the small one.
            final PixelImageView touchView = videoMissing ? h.previewBigView : h.previewView;
            int premultipliedValue = 0;
            if (multiPuzzle) {
                if (videoMissing) {
                    final PixelImageView big = h.previewBigView;
                    // The paper background is installed once per view. Later binds keep it even if
                    // the theme changes.
                    if (big.ownBackground == null) {
                        big.setOwnBack(getPaperBackground(ts.dark));
                        h.previewBigView.setMul(true);
                    }
                    final boolean large = columnCount2 == 2;
                    final int size = large ? previewBigSize : previewMediumSize;
                    final int pad = large ? previewBigPadding : previewMediumPadding;
                    h.previewBigView.setPadding(pad, pad, pad, pad);
                    ViewGroup.LayoutParams lp = h.previewBigView.getLayoutParams();
                    lp.height = size;
                    lp.width = size;
                    h.previewBigView.requestLayout();
                } else if (gridMode) {
                    // Grid previews of six or more columns draw on paper unless premultiplied.
                    // Other grid cells take off the paper and use a plain preview background.
                    final boolean paper = !premultipliedPuzzle && columnCount2 >= 6;
                    final PixelImageView preview = h.previewView;
                    final boolean hasOwnBack = preview.ownBackground != null;
                    if (paper) {
                        if (!hasOwnBack) {
                            preview.setBackground(null);
                            h.previewView.setOwnBack(getPaperBackground(ts.dark));
                            h.previewView.setMul(true);
                        }
                    } else {
                        if (hasOwnBack) {
                            preview.setOwnBack(null);
                            h.previewView.setMul(false);
                        }
                        h.previewView.setBackgroundResource(premultipliedPuzzle ? R.drawable.bk_preview_started : (ts.dark ? R.drawable.bk_preview : R.drawable.bk_preview_lite));
                    }
                } else {
                    h.previewView.setBackgroundResource(premultipliedPuzzle ? R.drawable.bk_preview_started : (ts.dark ? R.drawable.bk_preview : R.drawable.bk_preview_lite));
                }
            } else {
                // Items without a preview show a question icon. Premultiplied items also show the
                // count kept in bits 8 to 11 of flags; for example, flags 0x350 gives (0x350 &
                // 0xf00) >>> 8 = 3.
                final boolean premultiplied = item.isPremultiplied();
                if (premultiplied)
                    premultipliedValue = (item.flags & 0xf00) >>> 8;
                h.iconView.setBackground(null);
                h.iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                h.iconView.setImageResource(premultiplied
                        ? (item.isLocked() ? R.drawable.ic_question_color_bk : R.drawable.ic_question_color)
                        : ts.dark ? R.drawable.ic_question : R.drawable.ic_question_black);
            }
            h.iconView.setVisibility(multiPuzzle ? View.GONE : View.VISIBLE);

            final TextView colorsView = h.colorsView;
            if (premultipliedValue > 0) {
                if (colorsView == null) {
                    h.colorsView = (TextView) row.findViewById(R.id.tvColors);
                    h.colorsView.setTypeface(UApp.instance.fonts[2].create(activity));
                    h.colorsView.setTextColor(ts.dark ? 0x80E6D872 : 0x807D6152);
                }
                h.colorsView.setText(String.valueOf(premultipliedValue));
                h.colorsView.setVisibility(View.VISIBLE);
            } else if (colorsView != null) {
                colorsView.setVisibility(View.GONE);
            }

            h.previewView.setVisibility(showVideo ? View.VISIBLE : View.GONE);
            if (!gridMode)
                h.previewBigView.setVisibility(videoMissing ? View.VISIBLE : View.GONE);

            if (!gridMode) {
                h.progressView.setVisibility(View.VISIBLE);
                h.progressView.setMode(headerMissing ? 1 : 2);
                final int solved = item.getSize();
                // The size value and the two availability flags drive the circle directly; the
                // mode is 1 for the single-column layout and 2 otherwise.
                h.progressView.setProgressInstant(solved, showTimedAvail, showMultiAvail);
            }

            // Reads as (online and edit mode) or offline. The same condition controls the menu
            // button, its tag and the long-click handler.
            final boolean menuVisible = onlineSource && activity.editMode || offlineSource;
            h.ctxMenuButton.setVisibility(menuVisible ? View.VISIBLE : View.GONE);
            h.ctxMenuButton.setTag(menuVisible ? item : null);
            h.ctxMenuButton.setOnClickListener(menuVisible ? activity.titleClickListener : null);
            h.clickItem.setOnLongClickListener(menuVisible ? activity.longClickHandler : null);

            int draw;
            // The solve-type icon is considered only when showSolveType is on or while editing
            // online. A resource id of 0 hides it.
            if (!activity.showSolveType && !(onlineSource && activity.editMode)) {
                draw = 0;
            } else {
                draw = item.getIconResId();
                if (draw != 0)
                    h.solveTypeIcon.setImageResource(draw);
            }
            h.solveTypeIcon.setVisibility(draw == 0 ? (gridMode ? View.INVISIBLE : View.GONE) : View.VISIBLE);

            // Read-only offline items show the chat icon. While editing online, completed items
            // show another icon instead; the two cases never overlap.
            final boolean showComments = offlineSource && item.isReadOnly();
            boolean showComments2;
            if (showComments) {
                h.commentsIcon.setImageResource(ts.dark ? R.drawable.ic_chat_23 : R.drawable.ic_chat_23_lite);
                showComments2 = false;
            } else {
                showComments2 = onlineSource && activity.editMode && item.isCompleted();
                if (showComments2) {
                    int resId = item.isSolvable() ? 2131231275 : R.drawable.ic_world_24;
                    h.commentsIcon.setImageResource(resId);
                }
            }
            h.commentsIcon.setVisibility(!showComments && !showComments2 ? (gridMode ? View.INVISIBLE : View.GONE) : View.VISIBLE);

            touchView.setTag(item);
            // The preview answers clicks only when the puzzle is shown. Items that cannot be
            // loaded replace this listener with cancelListener further down.
            touchView.setOnClickListener(showGame ? activity.clickListener : null);
            touchView.setClickable(showGame);

            h.sizeHolder.setBackground(null);
            h.sizeHolder.setOnClickListener(null);
            h.sizeHolder.setClickable(false);

            // Items in allPuzzles get a spinner. The spin animation is created and started once on
            // the activity and shared by all rows.
            final boolean syncGame = item instanceof LibraryPuzzle && activity.allPuzzles.contains((LibraryPuzzle) item);
            if (syncGame) {
                final View aniView = h.aniProgressView;
                if (activity.spinAnimation == null)
                    (activity.spinAnimation = MA.createSpinAnimation(activity, false)).start();
                aniView.setAnimation(activity.spinAnimation);
                aniView.setVisibility(View.VISIBLE);
            } else {
                h.aniProgressView.clearAnimation();
                h.aniProgressView.setVisibility(View.INVISIBLE);
            }

            if (!gridMode) {
                float rating, skill, fun;
                boolean showHdr;
                // Offline items give three rating values. Any nonzero value shows the rating
                // holder. A zero rating is made INVISIBLE instead of GONE, so the other bars keep
                // their slots.
                if (offlineSource) {
                    rating = item.getScaleX();
                    skill = item.getScaleY();
                    fun = item.getScale();
                    showHdr = rating != 0.0F || skill != 0.0F || fun != 0.0F;
                } else {
                    rating = 0.0F;
                    skill = 0.0F;
                    fun = 0.0F;
                    showHdr = false;
                }
                h.ratingHolder.setVisibility(showHdr ? View.VISIBLE : View.GONE);
                if (showHdr) {
                    if (h.rating1 == null) {
                        h.rating1 = (RatingBar) row.findViewById(R.id.rating1);
                        h.rating2 = (RatingBar) row.findViewById(R.id.rating2);
                        h.rating3 = (RatingBar) row.findViewById(R.id.rating3);
                        h.rating2Separator = row.findViewById(R.id.rating2Separator);
                        if (ts.dark)
                            h.rating3.setIcons(R.drawable.fan_25a, R.drawable.fan_25b, true);
                        else
                            h.rating3.setIcons(R.drawable.fan_25al, R.drawable.fan_25bl, true);
                    }
                    // The single-column layout stacks the ratings vertically and hides the
                    // separator unless shortTitles is on.
                    final boolean vertical = singleCol && !shortTitles;
                    h.ratingHolder.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    h.rating2Separator.setVisibility(vertical ? View.GONE : View.VISIBLE);
                    h.rating1.setVisibility(rating != 0.0F ? View.VISIBLE : View.INVISIBLE);
                    h.rating2.setVisibility(skill != 0.0F ? View.VISIBLE : View.INVISIBLE);
                    h.rating3.setVisibility(fun != 0.0F ? View.VISIBLE : View.INVISIBLE);
                    if (rating != 0.0F)
                        h.rating1.setRating(rating);
                    if (skill != 0.0F)
                        h.rating2.setRating(skill);
                    if (fun != 0.0F)
                        h.rating3.setRating(fun);
                }
                // Tags appear only offline with showTags on and a nonzero getHint(0). Variant and
                // rank supply the two tag values.
                final boolean withTags = offlineSource && activity.showTags && item.getHint(0) != 0;
                h.tagsHolder.setVisibility(withTags ? View.VISIBLE : View.GONE);
                if (withTags) {
                    if (h.tag1 == null) {
                        h.tag1 = (TextView) row.findViewById(R.id.tag1);
                        h.tag2 = (TextView) row.findViewById(R.id.tag2);
                    }
                    // a single tag is shown in the second slot
                    final int variant = item.getVariant();
                    final int rank = item.getRank();
                    int tag1, tag2;
                    if (rank == 0) {
                        tag1 = 0;
                        tag2 = variant;
                    } else {
                        tag1 = variant;
                        tag2 = rank;
                    }
                    h.tag1.setVisibility(tag1 > 0 ? View.VISIBLE : View.INVISIBLE);
                    h.tag2.setVisibility(tag2 > 0 ? View.VISIBLE : View.INVISIBLE);
                    if (tag1 > 0)
                        h.tag1.setText(MA.getCategoryLabel(PuzzleLibrary.categoryIndexOf(tag1), activity, true, false));
                    if (tag2 > 0)
                        h.tag2.setText(MA.getCategoryLabel(PuzzleLibrary.categoryIndexOf(tag2), activity, true, false));
                }
            }

            // Ranked views use -1. Otherwise, index values 0 to 2 pick the icon, the colour of the
            // number text and getHint(doneStat) as that text.
            final int doneStat = topKind ? -1 : item.getIndex();
            // The category icon is considered when the current filter spec shows categories, in
            // sortMode 14 with a hidden kind, or whenever doneStat is set.
            boolean customIcons = offlineSource && (activity.folderSpecs[activity.currentFilterIndex].showCategories
                    || activity.sortMode == 14 && activity.isHiddenKind() || doneStat != -1);
            if (customIcons) {
                int iconRes;
                if (doneStat == 2)
                    iconRes = 2131231352;
                else if (doneStat == 1)
                    iconRes = 2131231354;
                else if (doneStat == 0)
                    iconRes = ts.dark ? 2131231347 : 2131231350;
                else if (item.isSpecial())
                    iconRes = item.isHidden() ? 2131231331 : 0;
                else
                    iconRes = 2131231282;
                // A special item that is not hidden yields 0, which withdraws the category icon.
                if (iconRes == 0) {
                    customIcons = false;
                } else {
                    h.categoryIcon.setImageResource(iconRes);
                    if (!gridMode && doneStat != -1) {
                        h.top100Text.setTextColor(doneStat == 2 ? (ts.dark ? 0xFFA7E993 : 0xFF607859)
                                : doneStat == 1 ? (ts.dark ? 0xFFC4D1FF : 0xFF5C637B)
                                : (ts.dark ? 0xFFE6DF72 : 0xFF7D6152));
                        h.top100Text.setText(String.valueOf(item.getHint(doneStat)));
                    }
                }
            }

            boolean customFavIcon = false;
            if (offlineSource) {
                // Items in the favourites list get one mark, except under filter 9. Otherwise,
                // items by a favourite author get another mark, except under filters 20, 8 and 21.
                if (activity.currentFilterIndex != 9 && UApp.instance.library.favList.contains(item)) {
                    h.favIcon.setImageResource(2131231152);
                    customFavIcon = true;
                } else {
                    final int filter = activity.currentFilterIndex;
                    if (filter != 20 && filter != 8 && filter != 21 && UApp.instance.library.isFavAuthor(item.label)) {
                        h.favIcon.setImageResource(2131231275);
                        customFavIcon = true;
                    }
                }
            }
            final boolean categoriesHolderVisible = customIcons || customFavIcon;
            if (categoriesHolderVisible) {
                h.categoryIcon.setVisibility(customIcons ? View.VISIBLE : View.GONE);
                h.favIcon.setVisibility(customFavIcon ? View.VISIBLE : View.GONE);
                if (!gridMode)
                    h.top100Text.setVisibility(doneStat != -1 ? View.VISIBLE : View.GONE);
            }
            // An empty holder is INVISIBLE in the grid, to keep the cell layout, and GONE in the
            // list.
            h.categoriesHolder.setVisibility(categoriesHolderVisible ? View.VISIBLE : (gridMode ? View.INVISIBLE : View.GONE));

            if (!gridMode) {
                // The width grows in the single-column layout and the height when headerMissing.
                // For example, with an iconSize of 48 and an iconSizeExtra of 64, a single-column
                // row with a preview that is not enabled gets 64x48.
                final float previewWidth = singleCol ? iconSizeExtra : iconSize;
                final float previewHeight = headerMissing ? iconSizeExtra : iconSize;
                {
                    ViewGroup.LayoutParams lp = h.sizeHolder.getLayoutParams();
                    lp.width = (int) (previewWidth + 0.5F);
                    lp.height = (int) (previewHeight + 0.5F);
                    h.sizeHolder.requestLayout();
                }
                // The row's minimum height adds room for the category icon when the holder shows
                // and no big preview is used, or when a chat icon sits under a small preview with
                // availability flags.
                final boolean useCategoriesIconSize = categoriesHolderVisible && !videoMissing
                        || showComments && !headerMissing && (showTimedAvail || showMultiAvail);
                final float minHeight = useCategoriesIconSize ? previewHeight + categoryIconSize : previewHeight;
                h.minHeightHolder.setMinimumHeight((int) (minHeight + 0.5F));
                // In sortMode 11, the row just before scrollY gets the bigger gap.
                if (activity.sortMode == 11 && position == activity.scrollY - 1)
                    row.setPadding(0, 0, 0, bigItemSeparator);
            }

            // Online items and enabled offline items get their preview requested. Offline items
            // that are not enabled get the download mark and a cancel click instead.
            if (multiPuzzle && !loaded) {
                if (!offlineSource || enabledGame) {
                    h.animPending = true;
                    final WeakReference<RowHolder> ref = new WeakReference<>(h);
                    taskQueue.enqueue(new TaskRunner(this, ref, item, touchView, 3));
                    return row;
                }
                if (!syncGame) {
                    h.dwlMiniIcon.setVisibility(View.VISIBLE);
                    touchView.setOnClickListener(activity.cancelListener);
                    // h.game was set to this item above. A single refresh is triggered for multi
                    // items, or while editing with a filter text equal to the label, except under
                    // filter 13, or under filter 20 when the search text names a trash author.
                    if (h.game != null && h.animState == 0) {
                        final BaseGame lastGame = h.game;
                        final boolean editMode = activity.editMode;
                        final String filterText = activity.filterText;
                        if (!lastGame.isMulti() && (!editMode || CommonUtils.isNullOrEmpty(filterText) || !CommonUtils.equalsOrBothEmpty(lastGame.label, filterText)))
                            return row;
                        final int filter = activity.currentFilterIndex;
                        if (filter != 13 && (filter != 20 || !UApp.instance.library.isTrashAuthor(activity.searchText))) {
                            h.animState = 1;
                            SelectionActions.instance.refresh();
                            return row;
                        }
                    }
                }
            } else if (!multiPuzzle && offlineSource && !item.isEnabled()) {
                // An offline item without a preview that is not enabled gets a stroked size box.
                // If it is not syncing, the box also gets a cancel click and the download mark.
                h.sizeHolder.setBackgroundResource(ts.dark ? R.drawable.bk_preview_stroke_dark : R.drawable.bk_preview_stroke);
                if (!syncGame) {
                    h.sizeHolder.setTag(item);
                    h.sizeHolder.setOnClickListener(activity.cancelListener);
                    h.dwlMiniIcon.setVisibility(View.VISIBLE);
                }
            }
        }
        // Branches that bind nothing more, such as bookmark indexes past the list, also end here.
        return row;
    }
}
