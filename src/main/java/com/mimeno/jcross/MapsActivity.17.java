package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import com.mimeno.views.TextureDrawable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Rows are inflated with a null parent throughout this class.
 */
@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

    private static      boolean         initialized;
    public static       String          lastMessage;

    private Dialog dialog;

    private RequestHelper.ListController listController;

    private boolean editMode;
    private boolean editMode2;
    private boolean editEnabled;
    private boolean filterActive;
    private boolean multiSelect;
    private String filterText;

    private View       footerView, headerView, emptyView;

    private int lastPos;

    private MapData adapterHolder;

    private TextView   titleView, subtitleView;
    private View       spacerView;
    private TextView   countLabel, countView;

    private AnswerReward.Puzzle selectedPuzzle;
    private int listVersion;

    private boolean listChanged;
    private boolean needsRefresh;
    private boolean needsRedraw;
    private boolean ascending;

    private int categoryIndex;

    ImageView       imageView;

    private AnswerReward.PuzzleGroup currentGroup;
    private AnswerReward.Puzzle continuePuzzle;

    private boolean         paused,
                            showNames,
                            showTags,
                            showSymbols,
                            animating;

    private int            previewType;
    private float          density;
    private boolean        busyFlag;

    private AnswerReward.PuzzleEntry selectedMap;
    private Animation fadeAnim;

    // maps currently being downloaded
    private ArrayList<AnswerReward.PuzzleEntry> mapList = new ArrayList<>();
    private HashSet<AnswerReward.Puzzle>     selectedItems = new HashSet<>();

    private int currentMode = 21;
    private int listMode = 21;

    private ArrayList<AnswerReward.PuzzleGroup> folderList   = new ArrayList<>();
    private ArrayList<AnswerReward.Puzzle>   filteredItems = new ArrayList<>();
    /**
     * The 1-based rank used to number rows in listMode 17 ascending. Items without an entry get no
     * number.
     */
    private HashMap<AnswerReward.Puzzle, Integer> indexByItem = new HashMap<>();
    /**
     * The extra text shown in listMode 20; it may be null.
     */
    private HashMap<AnswerReward.Puzzle, String> customTexts = null;

    /**
     * Bumped to make grid rows recompute their context button width on the next bind.
     */
    private int clickCount = 0;

    private HashMap<AnswerReward.Puzzle, CellScores> duplicates = new HashMap<>();


    /**
     * Row view cache. boundItem and loading are volatile because the image loader thread reads
     * them.
     */
    static class ItemViewHolder {
        ImageView  smallRightBtnImage;
        ImageView  favIcon;
        TextView   top100Text;
        View       minHeightHolder;
        View       smallRightBtn;
        View       rightSide;
        View       rightSideExtra;
        View       progressAnim;
        volatile AnswerReward.Puzzle boundItem;
        volatile boolean loading;
        int        boundVersion;
        boolean    started;
        boolean    bigPreview;
        TextView   authorText;
        View       authorHolder;
        int        ctxWidthVersion;
        TextView   nameText;
        View       sizeHolder;
        PixelImageView   thumbnail;
        PixelImageView   previewImage;
        ImageView  statusIcon;
        View       doneIcon;
        View       doneSmallIcon;
        TextView   progressText;
        ProgrBar   progressBar;
        View       progressGroup;
        View       container;
        LinearLayout  ctxMenuButton;
        ImageView  solveTypeIcon;
        ImageView  commentsIcon;
        View       downloadMini;
        View       downloadBack;
        LinearLayout  ratingLayout;
        View       ratingSeparator;
        View       tagsHolder;
        RatingBar  rating1;
        RatingBar  rating2;
        RatingBar  rating3;
        TextView   tag1Text;
        TextView   tag2Text;
        View       categoriesHolder;
        ImageView  categoryIcon;
    }


    public static abstract class ResultCallback {
        public abstract void onResult(Object aValue, boolean aFinishHere, ArrayList<Integer> aSteps);
    }


    /**
     * Match scores per item. A null scores map is shown as " @"; otherwise maxScore is the highest
     * entry.
     */
    private static class CellScores {
        HashMap<AnswerReward.Puzzle, Float> scores;
        float maxScore;
    }


    private static class ItemRecord {
        int id;
        int count;
        int total;
        String name;
        String text;
    }


    interface DataCallback {
        void onData(byte[] aData);
    }


    /**
     * Capitalizes the first letter of a text typed into an empty field.
     */
    private static class CapitalizeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence src, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // This is the length of dest that survives the edit. It is non-zero unless the
            // insertion replaces the whole field. Example: dest "Ab" with dstart 0 and dend 2
            // gives 2 - 2 = 0, so the new text is capitalized.
            int cmp = dest.length() - (dend - dstart);

            // Returning null from an InputFilter accepts the source unchanged.
            if (cmp != 0)
                return null; // keep original
            else if (end - start < 3)
                return null; // small words are ignored

            char ch = src.charAt(start);

            if (Character.isUpperCase(ch))
                return null; // keep original

            StringBuilder sb = new StringBuilder();

            sb.append(Character.toUpperCase(ch));

            for (int i = start + 1; i < end; ++i) {
                sb.append(src.charAt(i));
            }

            // copy existing spans
            if (src instanceof Spanned) {
                SpannableString sp = new SpannableString(sb);
                // The null kind copies spans of every type onto the rebuilt text at offset 0.
                TextUtils.copySpansFrom((Spanned) src, start, sb.length(), null, sp, 0);
                return sp;
            } else {
                return sb;
            }
        }
    }


    private static class FlaggedCallback extends ApiClient.BaseCallback {
        boolean batched;

        FlaggedCallback(boolean aBatched) {
            batched = aBatched;
        }
    }


    private static class CountComparator extends PuzzleComparator {
        int countIndex;

        @Override
        public int compare(Object o1, Object o2) {
            return comparePuzzles((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
        }

        CountComparator(int aCountIndex) {
            super();
            countIndex = aCountIndex;
        }

        @Override
        public int comparePuzzles(AnswerReward.Puzzle p1, AnswerReward.Puzzle p2) {
            // sign comes from PuzzleComparator and flips the order. An unflipped result is
            // positive when p1 has the larger count.
            return (p1.getCount(countIndex) - p2.getCount(countIndex)) * sign;
        }
    }


    private static class ScoredText {
        double score;
        String text;

        ScoredText(String aText) {
            text = aText;
        }
    }


    private class CellListAdapter extends BaseAdapter {

        boolean gridMode;
        boolean smallText;
        int    bottomPad, topPad;
        float  narrowWidth, wideWidth;
        int    iconPad, iconPadLarge;
        int    cellHeight, cellHeightSmall, padLarge, padSmall;
        float  extraGap;

        private TextureDrawable ownBackCache;

        /**
         * Reused on every bind, so it is valid only until the next fillInfo call.
         */
        AnswerReward.PuzzleInfo tempInfo = new AnswerReward.PuzzleInfo();
        LayoutInflater     inflater = (LayoutInflater) getSystemService("layout_inflater");
        /**
         * Runs the bitmap loads; the results are posted back with runOnUiThread.
         */
        ActionItem         bitmapLoader = UApp.AppState.getActionItem();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the list size fall back to row 0.
            if (position >= getListSize()) {
                position = 0;
            }

            boolean      inflated;
            ItemViewHolder holder;
            View         view;

            if (convertView == null) {
                view = inflater.inflate(gridMode ? R.layout.item_map_grid : R.layout.item_map, null);
                BaseActivity.applyTheme(view, UApp.AppState.theme);

                holder = new ItemViewHolder();
                view.setTag(holder);

                holder.nameText        = (TextView) view.findViewById(R.id.text);
                holder.container       = view.findViewById(R.id.clickItem);
                holder.sizeHolder      = view.findViewById(R.id.imgSizeHolder);
                holder.thumbnail       = (PixelImageView) view.findViewById(R.id.imgPreview);
                holder.thumbnail.setHWAccel(false);
                holder.statusIcon      = (ImageView) view.findViewById(R.id.imgIcon);
                holder.downloadMini    = view.findViewById(R.id.imgDwlMini);
                holder.downloadBack    = view.findViewById(R.id.imgDwlBk);
                holder.progressAnim    = view.findViewById(R.id.imgAniProgr);
                holder.categoriesHolder = view.findViewById(R.id.categoriesHolder);
                holder.categoryIcon    = (ImageView) view.findViewById(R.id.imgCategory);
                holder.favIcon         = (ImageView) view.findViewById(R.id.imgFav);
                holder.solveTypeIcon   = (ImageView) view.findViewById(R.id.imgSolveType);
                holder.commentsIcon    = (ImageView) view.findViewById(R.id.comments);
                holder.ctxMenuButton   = (LinearLayout) view.findViewById(R.id.btnCtxMenu);

                if (gridMode) {
                    // Grid rows record clickCount so the context button width is recomputed only
                    // when clickCount changes later.
                    holder.ctxWidthVersion = clickCount;
                } else {
                    holder.top100Text      = (TextView) view.findViewById(R.id.textTop100);
                    holder.progressGroup   = view.findViewById(R.id.groupProgr);
                    holder.progressBar     = (ProgrBar) view.findViewById(R.id.progr);
                    holder.progressText    = (TextView) view.findViewById(R.id.textProgr);
                    holder.previewImage    = (PixelImageView) view.findViewById(R.id.imgPreviewBig);
                    holder.previewImage.setHWAccel(false);
                    holder.doneIcon        = view.findViewById(R.id.imgDone);
                    holder.doneSmallIcon   = view.findViewById(R.id.imgDoneSmall);
                    holder.ratingLayout    = (LinearLayout) view.findViewById(R.id.ratingHolder);
                    holder.minHeightHolder = view.findViewById(R.id.minHeightHolder);
                    holder.rightSide       = view.findViewById(R.id.groupRightSide);
                    holder.rightSideExtra  = view.findViewById(R.id.groupRightSideExtra);
                    holder.smallRightBtn   = view.findViewById(R.id.smallRightBtn);
                    holder.smallRightBtnImage = (ImageView) view.findViewById(R.id.smallRightBtnImg);
                    holder.tagsHolder      = view.findViewById(R.id.tagsHolder);
                }

                inflated = true;
            }
            else {
                holder = (ItemViewHolder) convertView.getTag();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and up, this stops a recycled row from animating the pressed or
                    // selected state left over from its previous item.
                    convertView.jumpDrawablesToCurrentState();
                }
                view = convertView;
                inflated = false;
            }

            // This resets the bottom padding on every bind, since indented category boxes set
            // topPad there and the view may be recycled.
            view.setPadding(0, 0, 0, bottomPad);

            holder.container.setOnClickListener(itemClickListener);
            if (!gridMode) holder.smallRightBtn.setOnClickListener(rightButtonListener);
            holder.downloadMini.setVisibility(View.INVISIBLE);

            if (isMainScreen()) { // main screen
                if (isHomeScreen()) {
                    // While continuePuzzle is set, row 0 is the Continue row and every later row
                    // is shifted up by one.
                    if (continuePuzzle != null) {
                        if (position == 0) {
                            boolean started = continuePuzzle.isStarted();

                            bindItemView(holder, null, false, null, true, true, !started, iconPad);

                            holder.container.setTag(continuePuzzle);

                            String ora = getString(R.string.Continue);
                            // the "Continue" label is shown without its first and last 3 characters
                            String shortOra = ora.length() > 6 ? ora.substring(3, ora.length() - 3) : ora;

                            holder.nameText.setText(shortOra + "\n" + (showNames ?
                                    continuePuzzle.getDisplayName() :
                                    "???"));

                            holder.statusIcon.setVisibility(started ? View.GONE : View.VISIBLE);
                            holder.thumbnail.setVisibility(started ? View.VISIBLE : View.GONE);
                            if (started) {
                                holder.thumbnail.setBackgroundResource(R.drawable.bk_preview_started);
                                Bitmap bmp = GameActivity.loadPreviewBitmap(continuePuzzle);
                                holder.thumbnail.setImageBitmap(bmp);
                            } else {
                                holder.statusIcon.setImageResource(continuePuzzle.isQuestion() ?
                                        (continuePuzzle.isInverted() ?
                                                R.drawable.ic_question_color_bk :
                                                R.drawable.ic_question_color) :
                                        R.drawable.ic_question);
                            }
                            holder.doneIcon.setVisibility(View.GONE);

                            holder.progressGroup.setVisibility(started ? View.VISIBLE : View.GONE);
                            if (started) {
                                int percent = continuePuzzle.getProgressPercent();
                                holder.progressText.setText(String.format("%d%%", percent));
                                holder.progressBar.setProgr(percent * 0.01f);
                            }
                            return view;
                        }
                        --position;
                    }

                    bindItemView(holder, null, true, null, true, true, true, iconPad);

                    // Home-screen rows map onto folderSpecs starting at 22. Row 0 gives
                    // folderSpecs[22], after the Continue shift.
                    position += 22;
                    CategoryItem cat = folderSpecs[position];

                    holder.container.setTag(cat);

                    String name = getString(cat.titleRes);
                    holder.nameText.setText(name);

                    holder.statusIcon.setImageResource(cat.iconRes);
                }
                else {
                    if (position >= folderList.size()) { // special category items after the folders
                        bindItemView(holder, null, true, null, true, true, true, iconPad);

                        // Rows after the folders map onto folderSpecs starting at 28. The first
                        // such row uses folderSpecs[28].
                        int index = position - folderList.size() + 28;

                        CategoryItem item2 = folderSpecs[index];
                        holder.container.setTag(item2);

                        String name = item2.kind == 28 ?
                                String.format(getString(R.string.more_puzzles_by), "sample_author") :
                                getString(item2.titleRes);

                        holder.nameText.setText(name);
                        holder.statusIcon.setImageResource(item2.iconRes);

                        return view;
                    }

                    bindItemView(holder, null, false, null, true, true, true, iconPad);

                    AnswerReward.PuzzleGroup cat2 = folderList.get(position);

                    int solvedCount = cat2.getSolved(), itemCount = cat2.getCount();
                    // startedEntry requires both counts to be non-zero, so the division below
                    // never divides by zero.
                    boolean opened = cat2.isOpen(), solvedEntry = opened && cat2.isComplete(),
                            startedEntry = opened && !solvedEntry && solvedCount != 0 && itemCount != 0;

                    holder.container.setTag(cat2);

                    String name2 = cat2.getName(MapsActivity.this),
                            author = cat2.getAuthorName();

                    boolean hasAuthor2 = !TextUtils.isEmpty(author),
                            hasDescr2 = !TextUtils.isEmpty(cat2.note);
                    if (!hasDescr2 && !hasAuthor2) {
                        holder.nameText.setText(name2);
                    }
                    else {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(name2 + "\n");
                        final int pos2 = ssb.length();

                        boolean oneLine;
                        if (hasDescr2) {
                            ssb.append(cat2.note);
                            oneLine = false;
                        } else {
                            oneLine = true;
                        }
                        if (hasAuthor2) {
                            if (!oneLine)
                                ssb.append("\n");
                            ssb.append(getString(R.string.Author)).append(": ").append(author);
                        }

                        ssb.setSpan(new ForegroundColorSpan(0xFF808080), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new RelativeSizeSpan(0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.nameText.setText(ssb);
                    }

                    holder.statusIcon.setImageResource(cat2.getIcon());

                    holder.doneIcon.setVisibility(solvedEntry ? View.VISIBLE : View.GONE);
                    holder.progressGroup.setVisibility(startedEntry ? View.VISIBLE : View.GONE);
                    if (startedEntry) {
                        // Capped at 99 so a folder that is not marked complete never reads 100%.
                        // Example: 5 of 5 solved but incomplete shows 99%.
                        int percent = Math.min(solvedCount * 100 / itemCount, 99);
                        // Locale.US keeps the digits and the percent sign in ASCII whatever the
                        // device locale is.
                        holder.progressText.setText(String.format(Locale.US, "%d%%", percent));
                        holder.progressBar.setProgr((float) solvedCount / itemCount);
                    }
                }
                return view;
            }

            boolean folders = isFolderMode(), isFolderEdit = isEditFolderMode();
            AnswerReward.Puzzle item;

            if (folders) { // puzzle category (other than main menu)
                boolean languages = currentMode == 7;

                // This reads as languages || (mode 12 && position < items.size()). In mode 12 the
                // map items come first, and rows after them fall through to filteredItems further
                // down.
                if (languages || currentMode == 12 && position < UApp.AppState.mapData.items.size()) {
                    boolean compactLinear = !smallText;

                    if (languages) {
                        // Every row below size shows the folderSpecs[19] entry. Rows from size
                        // onward are shifted down by size to index altItems.
                        int size = getPageCountMode();

                        if (size > 0) {
                            if (position < size) { // "all languages" entry
                                bindItemView(holder, null, true, null, true, true, true, iconPad);

                                CategoryItem cat2 = folderSpecs[19];

                                holder.container.setTag(cat2);

                                String ora = getString(R.string.all_lang);
                                int extra = UApp.AppState.mapData.counts[7];

                                String oraDop;
                                if (extra > 0 && needsRedraw) {
                                    oraDop = " + " + extra;
                                } else {
                                    oraDop = null;
                                }
                                boolean hasDop = !Util.isBlank(oraDop);
                                if (!hasDop && !compactLinear) {
                                    holder.nameText.setText(ora);
                                }
                                else {
                                    SpannableStringBuilder ssb = new SpannableStringBuilder(ora);
                                    if (hasDop) {
                                        ssb.append("\n");
                                    }
                                    final int pos2 = ssb.length();
                                    if (compactLinear) ssb.setSpan(new RelativeSizeSpan(0.888f), 0, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    if (hasDop) {
                                        final int pos4 = ssb.length();
                                        ssb.append(oraDop);
                                        ssb.setSpan(new ForegroundColorSpan(0xFF40C040), pos4, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        ssb.setSpan(new RelativeSizeSpan(0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }

                                    holder.nameText.setText(ssb);
                                }

                                holder.statusIcon.setImageResource(cat2.iconRes);

                                return view;
                            }
                            position -= size;
                        }
                    }

                    AnswerReward.MapItem new2 = (languages ?
                            UApp.AppState.mapData.altItems :
                            UApp.AppState.mapData.items).get(position);

                    bindItemView(holder, new2.name, false, longClickListener, true, true, true, iconPad);
                    holder.ctxMenuButton.setOnClickListener(contextListener);

                    String ora = new2.name;
                    String oraLik = String.valueOf(new2.count);

                    String oraDop;
                    if (languages && needsRedraw && new2.extra > 0) {
                        oraDop = " + " + new2.extra;
                    } else {
                        oraDop = null;
                    }

                    boolean hasLik = !TextUtils.isEmpty(oraLik);

                    if (!hasLik && !compactLinear) {
                        holder.nameText.setText(ora);
                    }
                    else {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(ora);
                        if (hasLik) {
                            ssb.append("\n");
                        }
                        final int pos3 = ssb.length();
                        if (compactLinear) ssb.setSpan(new RelativeSizeSpan(0.888f), 0, pos3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // total count
                        if (hasLik) {
                            ssb.append(oraLik);
                            ssb.setSpan(new ForegroundColorSpan(0xFF808080), pos3, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // new items count
                            if (oraDop != null) {
                                final int pos5 = ssb.length();
                                ssb.append(oraDop);
                                ssb.setSpan(new ForegroundColorSpan(0xFF40C040), pos5, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            ssb.setSpan(new RelativeSizeSpan(0.8f), pos3, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        holder.nameText.setText(ssb);
                    }

                    int icon = languages ? R.drawable.ic_sakura_on : R.drawable.ic_author_c;
                    holder.statusIcon.setImageResource(icon);

                    holder.container.setTag(new2.name);

                    int oldSolved = new2.solved, totalFav = new2.count;

                    // Progress and done marks apply only to language rows. totalFav != 0 guards
                    // the division below.
                    boolean solvedEntry = languages && totalFav != 0 && oldSolved == totalFav;
                    boolean startedEntry = languages && !solvedEntry && oldSolved != 0 && totalFav != 0;

                    holder.doneIcon.setVisibility(solvedEntry ? View.VISIBLE : View.INVISIBLE);
                    holder.progressGroup.setVisibility(startedEntry ? View.VISIBLE : View.GONE);
                    if (startedEntry) {
                        int percent = Math.min(oldSolved * 100 / totalFav, 99);
                        holder.progressText.setText(String.format(Locale.US, "%d%%", percent));
                        holder.progressBar.setProgr((float) oldSolved / totalFav);
                    }
                    return view;
                }

                if (currentMode == 3 || currentMode == 4) {

                    // Mode 3 reads categories from index 31 onward; mode 4 reads them from index
                    // 0.
                    if (currentMode == 3)
                        position += 31;

                    AnswerReward.Box box = AnswerReward.categories[position];

                    bindItemView(holder, null, true, null, false, false, true,
                            box.kind == 0 ? iconPad : iconPadLarge);

                    if (box.indented) {
                        view.setPadding(0, 0, 0, topPad);
                    }

                    String name2   = getCategoryTitle(MapsActivity.this, position, false, false),
                           rightOra = String.valueOf(box.total);

                    boolean hasLik = !TextUtils.isEmpty(rightOra);

                    SpannableStringBuilder ssb = new SpannableStringBuilder(name2);

                    if (hasLik) {
                        ssb.append("\n");
                    }
                    final int pos2 = ssb.length();
                    ssb.setSpan(new RelativeSizeSpan(0.888f), 0, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (hasLik) {
                        ssb.append(rightOra);
                        ssb.setSpan(new ForegroundColorSpan(0xFF808080), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new RelativeSizeSpan(0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    holder.nameText.setText(ssb);

                    int level2 = getCategoryIcon(position);

                    holder.statusIcon.setImageResource(level2);

                    boolean hasButton = box.badge;

                    if (hasButton) {
                        holder.smallRightBtnImage.setImageResource(R.drawable.ic_top100_bronze);
                    }

                    // The button's tag holds the category position only while the badge button is
                    // visible.
                    holder.smallRightBtn.setTag(hasButton ? Integer.valueOf(position) : null);
                    holder.smallRightBtn.setVisibility(hasButton ? View.VISIBLE : View.GONE);
                    holder.rightSide.setVisibility(hasButton ? View.GONE : View.VISIBLE);
                    holder.rightSideExtra.setVisibility(hasButton ? View.GONE : View.VISIBLE);

                    holder.container.setTag(Integer.valueOf(position));

                    // The done mark is shown only for boxes that carry a badge and have done >=
                    // total.
                    boolean solved2 = hasButton && box.done >= box.total;
                    holder.doneSmallIcon.setVisibility(solved2 ? View.VISIBLE : View.GONE);

                    return view;
                }

                if (currentMode == 24) {

                    // While the started folder is empty, folderSpecs[9] is skipped. Row 9 shows
                    // folderSpecs[10], row 10 shows folderSpecs[11], and so on.
                    if (position >= 9 && isStartedFolderEmpty())
                        ++position;

                    CategoryItem item2  = folderSpecs[position];

                    bindItemView(holder, null, true, null, false, false, true, iconPad);

                    String name2 = getString(item2.titleRes);
                    String oraLik, oraDop;

                    if (item2.locked) {
                        if (item2.kind == 12) {
                            oraLik = getCountsText(false);
                            oraDop = null;
                        } else {
                            oraLik = String.valueOf(item2.rows);
                            // The index is bounds-checked because folderSpecs positions can run
                            // past the counts array.
                            if (needsRefresh && position < UApp.AppState.mapData.counts.length) {
                                int newCount = UApp.AppState.mapData.counts[position];
                                if (newCount > 0)
                                    oraDop = " + " + newCount;
                                else
                                    oraDop = null;
                            } else {
                                oraDop = null;
                            }
                        }
                    } else {
                        oraDop = null;
                        oraLik = null;
                    }

                    boolean compact = !smallText;

                    boolean hasLik = !TextUtils.isEmpty(oraLik);
                    if (!hasLik && !compact) {
                        holder.nameText.setText(name2);
                    }
                    else {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(name2);

                        if (hasLik) {
                            ssb.append("\n");
                        }
                        final int pos2 = ssb.length();
                        if (compact) ssb.setSpan(new RelativeSizeSpan(0.888f), 0, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (hasLik) {
                            // append count
                            ssb.append(oraLik);
                            ssb.setSpan(new ForegroundColorSpan(0xFF808080), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // append " + N"
                            if (oraDop != null) {
                                final int pos4 = ssb.length();

                                ssb.append(oraDop);
                                ssb.setSpan(new ForegroundColorSpan(0xFF40C040), pos4, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            ssb.setSpan(new RelativeSizeSpan(0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        holder.nameText.setText(ssb);
                    }

                    holder.statusIcon.setImageResource(item2.iconRes);

                    // A non-zero priority swaps the right-side group for the small top-100 button.
                    boolean hasButton = item2.priority != 0;
                    if (hasButton) {
                        holder.smallRightBtnImage.setImageResource(R.drawable.ic_top100);
                    }

                    holder.smallRightBtn.setTag(hasButton ? item2 : null);
                    holder.smallRightBtn.setVisibility(hasButton ? View.VISIBLE : View.GONE);
                    holder.rightSide.setVisibility(hasButton ? View.GONE : View.VISIBLE);
                    holder.rightSideExtra.setVisibility(hasButton ? View.GONE : View.VISIBLE);

                    holder.container.setTag(item2);

                    // rows != 0 keeps an empty entry from counting as solved through 0 >= 0.
                    boolean solved2 = item2.expanded && item2.rows != 0 && item2.solvedCount >= item2.rows;
                    holder.doneSmallIcon.setVisibility(solved2 ? View.VISIBLE : View.GONE);

                    return view;
                }

                // In mode 12, filteredItems rows follow the map items, so their count is
                // subtracted. Example: 5 items, position 7 gives index 2.
                int index = currentMode == 12 ? position - UApp.AppState.mapData.items.size() : position;
                item = filteredItems.get(index);
            }
            else {
                item = currentGroup.puzzles.get(position);
            }

            if (editEnabled) {
                boolean selected = multiSelect ? selectedItems.contains(item) : false;
                holder.container.setSelected(selected);
            }

            // List-only views are reset here because the category branches above may have shown
            // them on this recycled row.
            if (!gridMode) {
                holder.smallRightBtn.setTag(null);
                holder.smallRightBtn.setVisibility(View.GONE);
                holder.rightSide.setVisibility(View.VISIBLE);
                holder.rightSideExtra.setVisibility(View.GONE);
                holder.doneSmallIcon.setVisibility(View.GONE);
            }

            boolean shortInfo = paused && !gridMode;
            int previewMode = previewType;
            // Preview types 4 and above apply only to the grid; list rows fall back to type 0.
            if (!gridMode && previewMode >= 4)
                previewMode = 0;

            // Folder edit mode hides progress and completion marks.
            boolean showProgress = !(isFolderEdit && editMode),
                    revealed    = matchesFilter(item, folders, isFolderEdit, editMode, editMode2, filterText, listMode, editEnabled),
                    completed   = showProgress && item.isCompleted(),
                    started     = showProgress && item.isStarted(),
                    startedPrew = !revealed && started,
                    hible       = revealed || startedPrew,
                    downloaded  = hible && item.isDownloaded(),
                    simplePrew  = previewMode == 3,
                    largeCell   = hible && simplePrew;
            boolean bigPrew     = !gridMode && revealed && (previewMode == 1 || previewMode == 2);
            // big previews need a downloaded image
            if ((largeCell || bigPrew) && !downloaded) {
                bigPrew = false;
                largeCell = false;
            }
            boolean thumbHitable = hible && !bigPrew;

            boolean pending;
            if (!inflated) {
                boolean resetView, resetGfx;

                // A recycled row keeps its image only when it shows the same item with the same
                // preview kind and the same started state, and it is not the selected puzzle bound
                // under an older listVersion. In that case any load already running is taken over
                // as pending. When only the version is stale, the old image stays on screen while
                // a fresh load runs. Any other change clears the images.
                if (item == holder.boundItem && bigPrew == holder.bigPreview) {
                    boolean sameState = holder.started == startedPrew;
                    if (!hible || downloaded) {
                        if (sameState && (item != selectedPuzzle || holder.boundVersion >= listVersion)) {
                            pending = holder.loading;
                            resetView = false;
                            resetGfx = true;
                        } else if (sameState) {
                            resetView = true;
                            resetGfx = false;
                            pending = false;
                        } else {
                            resetView = true;
                            resetGfx = true;
                            pending = false;
                        }
                    } else {
                        resetView = true;
                        resetGfx = true;
                        pending = false;
                    }
                } else {
                    resetView = true;
                    resetGfx = true;
                    pending = false;
                }

                if (resetView) {
                    holder.loading = false;

                    if (resetGfx) {
                        holder.thumbnail.clearImage();
                        if (!gridMode) {
                            holder.previewImage.clearImage();
                        }
                    }
                }
            } else {
                pending = false;
            }

            // These are written before any load is submitted, because the loader thread compares
            // the captured item with boundItem to drop stale results.
            holder.boundItem = item;
            holder.boundVersion = listVersion;
            holder.started = startedPrew;
            holder.bigPreview = bigPrew;

            holder.container.setTag(item);

            // Names stay as "???" unless showNames is set or the item is revealed. A subtitle is
            // replaced only when one exists.
            boolean lunaPrima = showNames || revealed;
            item.fillInfo(tempInfo);

            if (!lunaPrima) {
                tempInfo.title = "???";

                if (!TextUtils.isEmpty(tempInfo.subtitle))
                    tempInfo.subtitle = "???";
            }

            boolean numbered = isListScreen();
            // In listMode 17 ascending, the number comes from indexByItem, and a missing entry
            // counts as 0. Only positive numbers are prefixed. Example: 3 gives "3. Title".
            boolean queueRank = listMode == 17 && ascending;
            if (numbered || queueRank) {
                int numar;
                if (queueRank) {
                    Integer index = indexByItem.get(item);
                    numar = index == null ? 0 : index;
                } else {
                    numar = item.getCount(categoryIndex);
                }

                if (numar > 0)
                    tempInfo.title = String.valueOf(numar) + ". " + tempInfo.title;
            }

            String author = item.getAuthor();
            boolean hasAuthor = !TextUtils.isEmpty(author);

            if (gridMode) {
                int visib = hasAuthor ? View.VISIBLE : View.GONE;

                // The grid relayout runs on the first bind and whenever author visibility flips.
                // The author views are looked up lazily on that first pass.
                if (holder.authorHolder == null || visib != holder.authorHolder.getVisibility()) {
                    int pad = holder.nameText.getLineHeight(),
                        pad2 = (int) holder.nameText.getPaint().descent();

                    if (holder.authorHolder == null) {
                        holder.authorHolder = view.findViewById(R.id.textAuthorHolder);
                        holder.authorText = (TextView) view.findViewById(R.id.textAuthor);
                        // Heights come from the text line height (pad) and the descent (pad2).
                        // Example: with pad 40 and pad2 10, the author holder is 50, and the
                        // context button is 140 plus the standard item padding.
                        holder.authorHolder.getLayoutParams().height = 1 * pad + pad2;
                        holder.authorHolder.requestLayout();

                        ViewGroup.LayoutParams layPar3 = holder.ctxMenuButton.getLayoutParams();
                        layPar3.width = (int) getResources().getDimension(previewMode == 5 ? R.dimen.grid_ctx_btn_w_med : R.dimen.ctx_btn_w);
                        layPar3.height = 3 * pad + 2 * pad2 + (int) getResources().getDimension(R.dimen.map_clickitem_pad_std);
                        holder.ctxMenuButton.requestLayout();
                    }

                    ViewGroup.LayoutParams layPar2 = holder.nameText.getLayoutParams();

                    // Two title lines are used with an author and three without. Example: with pad
                    // 40 and pad2 10, the height is 90 with an author and 140 without.
                    int lines = (hasAuthor ? 0 : 1) + 2;
                    holder.nameText.setMaxLines(lines);
                    layPar2.height = lines * pad + pad2 + (hasAuthor ? 0 : pad2);
                    holder.nameText.requestLayout();

                    holder.authorHolder.setVisibility(visib);
                }

                if (hasAuthor)
                    holder.authorText.setText(author);
            }

            boolean hasDescr;
            String descr;
            // Flat groups never show descriptions.
            if (currentGroup != null && currentGroup.flat) {
                hasDescr = false;
                descr = null;
            } else {
                descr = gridMode ? null : item.getDescription();
                hasDescr = !TextUtils.isEmpty(descr);
            }

            // The subtitle needs lunaPrima so a hidden name is not given away by its subtitle.
            boolean  hasLik = lunaPrima && !TextUtils.isEmpty(tempInfo.subtitle),
                     hasFlags = editEnabled && (filterActive || listMode == 20),
                     bottom = editEnabled && (listMode == 20 || !duplicates.isEmpty()),
                     extended = hasLik || hasDescr || hasAuthor && !gridMode || hasFlags || bottom;

            if (!extended && !shortInfo) {  // usual case
                holder.nameText.setText(tempInfo.title);
            }
            else {
                SpannableStringBuilder ssb = new SpannableStringBuilder(tempInfo.title);

                // In short and grid layouts the subtitle follows the title on the same line.
                if (extended)
                    ssb.append(hasLik && (shortInfo || gridMode) ? " " : "\n");

                final int pos2 = ssb.length();

                if (shortInfo) {
                    ssb.setSpan(new RelativeSizeSpan(smallText ? 0.85f : 0.7f), 0, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (extended) {
                    int posLik;
                    boolean lineEmpty;

                    if (hasLik) {
                        ssb.append("(").append(tempInfo.subtitle).append(")");
                        ssb.setSpan(new ForegroundColorSpan(gridMode ? 0xFFA0A0A0 : 0xFFC0C0C0), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        posLik = ssb.length();
                        lineEmpty = false;
                    } else {
                        posLik = pos2;
                        lineEmpty = true;
                    }

                    if (hasDescr) {
                        if (!lineEmpty)
                            ssb.append("\n");
                        ssb.append(descr);
                        lineEmpty = false;
                    }

                    if (hasAuthor && !gridMode) {
                        if (!lineEmpty) {
                            ssb.append(hasDescr && shortInfo ? " " : "\n");
                        }
                        ssb.append(getString(R.string.Author)).append(": ").append(author);
                    }

                    if (hasFlags) {
                        ssb.append(" [").append(item.getStatusText()).append("]");
                    }

                    // The grey span is applied only when something was appended after the
                    // subtitle.
                    if (ssb.length() > posLik) {
                        ssb.setSpan(new ForegroundColorSpan(0xFF808080), posLik, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    if (bottom) {
                        int posLik2 = ssb.length();

                        // Custom text in listMode 20 takes precedence over duplicate scores.
                        if (listMode == 20 && customTexts != null) {
                            String add = customTexts.get(item);
                            if (!Util.isBlank(add)) {
                                ssb.append(add);
                            }
                        } else if (!duplicates.isEmpty()) {
                            CellScores duo = duplicates.get(item);
                            if (duo != null) {
                                // With null scores only " @" is shown. Otherwise maxScore is shown
                                // as a percentage with the entry count. Example: 0.875 and 3
                                // entries give "87.50% (3)".
                                if (duo.scores == null) {
                                    ssb.append(" @");
                                } else {
                                    ssb.append(String.format(Locale.US, "\n%.2f%% (%d)", duo.maxScore * 100f, duo.scores.size()));
                                }
                            }
                        }

                        if (ssb.length() > posLik2) {
                            ssb.setSpan(new ForegroundColorSpan(0xFFC06060), posLik2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // Grid cells keep the secondary text at full size.
                    if (!gridMode) ssb.setSpan(new RelativeSizeSpan(shortInfo ? (smallText ? 0.75f : 0.6f) : 0.8f), pos2, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.nameText.setText(ssb);
            }

            // The target image view is chosen once here and captured by the load task, so a result
            // always lands in the view picked at bind time.
            final PixelImageView iv = bigPrew ? holder.previewImage : holder.thumbnail;

            // 2 - default category icon (scales)
            int categoryKind = 2;
            if (hible) {
                if (bigPrew) {
                    if (ownBackCache == null) {
                        ownBackCache = new TextureDrawable(MapsActivity.this, R.drawable.rice_paper_small, density * 4.0f);
                        ownBackCache.setBorder(density * 1.0f, 0xFFA0A0A0);
                    }

                    holder.previewImage.setOwnBack(ownBackCache);
                    holder.previewImage.setMul(true);

                    boolean wide = previewMode == 2;

                    int size = wide ? cellHeight : cellHeightSmall,
                        pad2 = wide ? padLarge : padSmall;
                    holder.previewImage.setPadding(pad2, pad2, pad2, pad2);

                    ViewGroup.LayoutParams layoutParams = holder.previewImage.getLayoutParams();
                    layoutParams.height = size;
                    layoutParams.width = size;
                    holder.previewImage.requestLayout();
                }
                else {
                    holder.thumbnail.setBackgroundResource(startedPrew ? R.drawable.bk_preview_started : R.drawable.bk_preview);
                }
            }
            else {
                holder.statusIcon.setPadding(iconPad, iconPad, iconPad, iconPad);
                holder.statusIcon.setImageResource(item.isQuestion() ? (item.isInverted() ? R.drawable.ic_question_color_bk : R.drawable.ic_question_color) : R.drawable.ic_question);
            }

            holder.statusIcon.setVisibility(hible ? View.GONE : View.VISIBLE);
            holder.thumbnail.setVisibility(thumbHitable ? View.VISIBLE : View.GONE);
            if (!gridMode) holder.previewImage.setVisibility(bigPrew ? View.VISIBLE : View.GONE);

            if (!gridMode) {
                holder.doneIcon.setVisibility(completed ? View.VISIBLE : View.INVISIBLE);
                holder.progressGroup.setVisibility(started ? View.VISIBLE : View.GONE);

                if (started) {
                    int percent = item.getProgressPercent();
                    holder.progressText.setText(String.format(Locale.US, "%d%%", percent));
                    holder.progressBar.setProgr(percent * 0.01f);
                }
            }

            // This reads as (isFolderEdit && editMode) || folders.
            boolean showCtx = isFolderEdit && editMode || folders;
            holder.ctxMenuButton.setVisibility(showCtx ? View.VISIBLE : View.GONE);
            holder.ctxMenuButton.setTag(showCtx ? item : null);
            holder.ctxMenuButton.setOnClickListener(showCtx ? contextListener : null);
            holder.container.setOnLongClickListener(showCtx ? longClickListener : null);

            int nother;
            if (!showSymbols && !(isFolderEdit && editMode)) {
                nother = 0;
            } else {
                nother = item.getSolveIcon();
                if (nother != 0)
                    holder.solveTypeIcon.setImageResource(nother);
            }

            holder.solveTypeIcon.setVisibility(nother == 0 ? (gridMode ? View.INVISIBLE : View.GONE) : View.VISIBLE);

            boolean hasComm = folders && item.hasComments();

            boolean hasFlags2;
            if (hasComm) {
                holder.commentsIcon.setImageResource(R.drawable.ic_chat_23);
                hasFlags2 = false;
            }
            else {
                // Bits 0x30 select a flag icon. 0x20 takes the sakura icon, and 0x10 alone takes
                // the world icon.
                hasFlags2 = isFolderEdit && editMode && (item.getFlags() & 0x30) != 0;
                if (hasFlags2) {
                    int flagIcon = (item.getFlags() & 0x20) != 0 ?
                            R.drawable.ic_sakura_24 :
                            R.drawable.ic_world_24;

                    holder.commentsIcon.setImageResource(flagIcon);
                }
            }

            // The grid keeps the space of a hidden icon with INVISIBLE, while the list collapses
            // it with GONE.
            holder.commentsIcon.setVisibility(!hasComm && !hasFlags2 ? (gridMode ? View.INVISIBLE : View.GONE) : View.VISIBLE);

            //
            //   Image view setup
            //

            iv.setTag(item);
            // Preview clicks are live only for revealed items; the download listener may replace
            // this below.
            iv.setOnClickListener(revealed ? previewClickListener : null);
            iv.setClickable(revealed);

            holder.downloadBack.setVisibility(View.INVISIBLE);
            holder.downloadBack.setOnClickListener(null);
            holder.downloadBack.setClickable(false);

            // Items in mapList show the spinner and never get a download button.
            boolean animacja = item instanceof AnswerReward.PuzzleEntry && mapList.contains((AnswerReward.PuzzleEntry) item);
            if (animacja) {
                showSpinner(MapsActivity.this, holder.progressAnim);
            } else {
                holder.progressAnim.clearAnimation();
                holder.progressAnim.setVisibility(View.INVISIBLE);
            }

            //
            //   Extra parts
            //

            if (!gridMode) {
                float rat1, rat2, rat3;
                boolean hasRatings;
                if (folders) {
                    rat1 = item.getDifficulty();
                    rat2 = item.getQuality();
                    rat3 = item.getRating();

                    hasRatings = rat1 != 0 || rat2 != 0 || rat3 != 0;
                } else {
                    hasRatings = false;
                    rat1 = 0;
                    rat2 = 0;
                    rat3 = 0;
                }

                holder.ratingLayout.setVisibility(hasRatings ? View.VISIBLE : View.GONE);
                if (hasRatings) {
                    // Rating views are looked up once per holder, on the first row that needs
                    // them.
                    if (holder.rating1 == null) {
                        holder.rating1         = (RatingBar) view.findViewById(R.id.rating1);
                        holder.rating2         = (RatingBar) view.findViewById(R.id.rating2);
                        holder.rating3         = (RatingBar) view.findViewById(R.id.rating3);
                        holder.ratingSeparator = view.findViewById(R.id.rating2Separator);
                    }

                    boolean vertl = simplePrew && !smallText;
                    holder.ratingLayout.setOrientation(vertl ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    holder.ratingSeparator.setVisibility(vertl ? View.GONE : View.VISIBLE);

                    holder.rating1.setVisibility(rat1 != 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.rating2.setVisibility(rat2 != 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.rating3.setVisibility(rat3 != 0 ? View.VISIBLE : View.INVISIBLE);

                    if (rat1 != 0) {
                        holder.rating1.setRating(rat1);
                    }

                    if (rat2 != 0) {
                        holder.rating2.setRating(rat2);
                    }

                    if (rat3 != 0) {
                        holder.rating3.setRating(rat3);
                    }
                }

                // tags
                boolean hasTags = folders && item.hasTags();
                boolean tageAcum = showTags && hasTags;
                holder.tagsHolder.setVisibility(tageAcum ? View.VISIBLE : View.GONE);
                if (tageAcum) {
                    if (holder.tag1Text == null) {
                        holder.tag1Text = (TextView) view.findViewById(R.id.tag1);
                        holder.tag2Text = (TextView) view.findViewById(R.id.tag2);
                    }

                    int onu = item.getTag1Id(),
                        doi = item.getTag2Id();
                    // A single tag is shown in the second slot. When tag2 is 0, tag1 moves there
                    // and the first slot stays blank.
                    if (doi == 0) {
                        doi = onu;
                        onu = 0;
                    }
                    holder.tag1Text.setVisibility(onu > 0 ? View.VISIBLE : View.INVISIBLE);
                    holder.tag2Text.setVisibility(doi > 0 ? View.VISIBLE : View.INVISIBLE);

                    if (onu > 0) {
                        holder.tag1Text.setText(getCategoryTitle(MapsActivity.this, AnswerReward.categoryOf(onu), true, false));
                    }
                    if (doi > 0) {
                        holder.tag2Text.setText(getCategoryTitle(MapsActivity.this, AnswerReward.categoryOf(doi), true, false));
                    }
                }
            }

            // top 100 rank: 1 - weekly, 0 - overall, -1 - none
            int rank = numbered ? -1 : item.getRank();
            // This reads as showCategory || (mode 13 && info list) || rank != -1, with folderSpecs
            // indexed by listMode.
            boolean left = folders && (folderSpecs[listMode].showCategory || currentMode == 13 && isInfoListScreen() ||
                    rank != -1);
            if (left) {
                if (rank == 1) {
                    categoryKind = 4;
                } else if (rank == 0) {
                    categoryKind = 3;
                } else if (item.isSpecial()) {
                    categoryKind = item.isBright() ? 1 : 0;
                }

                // The default kind 2 shows the scales icon. A special item that is not bright gets
                // kind 0, which hides the icon.
                if (categoryKind == 0) {
                    left = false;
                } else {
                    holder.categoryIcon.setImageResource(categoryKind == 4 ? R.drawable.ic_top100_week_24 : categoryKind == 3 ? R.drawable.ic_top100_24 : categoryKind == 1 ? R.drawable.ic_sun_24 : R.drawable.ic_scales_24);
                    if (!gridMode && rank != -1) {
                        holder.top100Text.setTextColor(rank == 1 ? 0xFFC4D1FF : 0xFFE6DF72);
                        // The rank value doubles as the count index for the top-100 number.
                        holder.top100Text.setText(String.valueOf(item.getCount(rank)));
                    }
                }
            }

            // Heart & Sakura
            int leftVisibility = View.GONE;
            boolean bookMark;
            if (folders) {
                // The heart wins over sakura. The heart is skipped in listMode 8, and sakura in
                // listModes 7, 18 and 19.
                if (listMode != 8 && UApp.AppState.mapData.favorites.isFavorite(item)) {
                    holder.favIcon.setImageResource(R.drawable.ic_heart_24);
                    bookMark = true;
                } else if (listMode != 18 && listMode != 7 && listMode != 19 &&
                        UApp.AppState.mapData.isSakura(item.getAuthor())) {
                    holder.favIcon.setImageResource(R.drawable.ic_sakura_24);
                    bookMark = true;
                } else {
                    bookMark = false;
                }
            } else {
                bookMark = false;
            }

            boolean showLeft = left || bookMark;
            if (showLeft) {
                holder.categoryIcon.setVisibility(left ? View.VISIBLE : View.GONE);
                holder.favIcon.setVisibility(bookMark ? View.VISIBLE : View.GONE);
                if (!gridMode) holder.top100Text.setVisibility(rank != -1 ? View.VISIBLE : View.GONE);
            }
            if (showLeft) {
                leftVisibility = View.VISIBLE;
            } else if (gridMode) {
                leftVisibility = View.INVISIBLE;
            }
            holder.categoriesHolder.setVisibility(leftVisibility);

            if (!gridMode) {
                float wV = simplePrew ? wideWidth : narrowWidth,
                      hV = largeCell ? wideWidth : narrowWidth;

                ViewGroup.LayoutParams layParams = holder.sizeHolder.getLayoutParams();
                // Adding 0.5 rounds to the nearest pixel. Example: 47.6 becomes 48.
                layParams.width = (int) (wV + 0.5f);
                layParams.height = (int) (0.5f + hV);
                holder.sizeHolder.requestLayout();

                // extra height for the icons below the preview
                boolean cond = showLeft && !bigPrew || hasComm && !largeCell && (started || completed);
                float minHeight = cond ? hV + extraGap : hV;
                holder.minHeightHolder.setMinimumHeight((int) (minHeight + 0.5f));
            }
            else if (holder.ctxWidthVersion != clickCount) {
                holder.ctxWidthVersion = clickCount;

                holder.ctxMenuButton.getLayoutParams().width = (int) getResources().getDimension(previewMode == 5 ? R.dimen.grid_ctx_btn_w_med : R.dimen.ctx_btn_w);
                holder.ctxMenuButton.requestLayout();
                view.requestLayout();
            }

            // A load starts only for a visible image with no load already pending. In folders, an
            // item that is not downloaded gets the download button rather than a load.
            if (hible && !pending) {
                if (folders && !downloaded) {
                    if (!animacja) {
                        holder.downloadMini.setVisibility(View.VISIBLE);
                        iv.setOnClickListener(downloadClickListener);
                    }
                } else {
                    // Set before submitting, so a rebind of the same item finds the load pending
                    // and does not start a second one. It is cleared when the row is reset, or
                    // when a load of a non-started item yields no bitmap.
                    holder.loading = true;

                    final AnswerReward.Puzzle capturedItem = item;
                    final ItemViewHolder capturedHolder = holder;
                    final boolean capturedStarted = startedPrew, capturedFolder = folders, capturedSelected = animacja;
                    bitmapLoader.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been rebound to another item before this task
                            // ran. In that case nothing is loaded.
                            if (capturedItem != capturedHolder.boundItem)
                                return;

                            Bitmap bitmap = null;

                            try {
                                if (capturedStarted) {
                                    bitmap = GameActivity.loadPreviewBitmap(capturedItem);
                                } else {
                                    bitmap = capturedItem.loadBitmap(false);
                                }
                            } catch (IOException ex) {
                                // no preview available
                            }

                            if (bitmap != null) {
                                // This is checked again after decoding and once more on the UI
                                // thread, because rebinding happens on the UI thread while the
                                // load runs. A bitmap that is no longer wanted is recycled instead
                                // of shown.
                                if (capturedItem != capturedHolder.boundItem) {
                                    bitmap.recycle();
                                    return;
                                }

                                final Bitmap bitmap2 = bitmap;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (capturedItem != capturedHolder.boundItem) {
                                            bitmap2.recycle();
                                            return;
                                        }

                                        iv.setImageBitmap(bitmap2);
                                    }
                                });
                            } else if (!capturedStarted) {
                                capturedHolder.loading = false;

                                if (capturedFolder) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (capturedItem == capturedHolder.boundItem && !capturedSelected) {
                                                capturedHolder.downloadMini.setVisibility(View.VISIBLE);
                                                iv.setOnClickListener(downloadClickListener);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } else if (!hible && folders && !item.isDownloaded()) {
                holder.downloadBack.setVisibility(View.VISIBLE);

                if (!animacja) {
                    holder.downloadBack.setTag(item);
                    holder.downloadBack.setOnClickListener(downloadClickListener);
                    holder.downloadMini.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }
}
