package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.util.Util;
import com.mimeno.views.HeaderGridView;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

    private ArrayList<AnswerReward.PuzzleEntry> mapList = new ArrayList<>();
    private HashSet<AnswerReward.Puzzle> selectedItems = new HashSet<>();
    private int selectedIndex = -1;

    private ArrayList<AnswerReward.Puzzle> favoriteItems = new ArrayList<>();
    private HashMap<AnswerReward.Puzzle, String> customTexts = null;
    private Animation fadeAnim;

    private AnswerReward.Section currentSection;
    private MapsAdapter adapter;

    private boolean paused;
    private boolean multiSelect;
    private boolean editEnabled;
    private boolean showTags;

    public static String lastMessage;

    private HashMap<AnswerReward.Puzzle, CellScores> duplicates = new HashMap<>();

    private boolean forceSort;
    private boolean dirty;
    private boolean started;
    private static MapLoader currentLoader = null;

    private static class CellScores {
        HashMap<AnswerReward.Puzzle, Float> scores;
        float maxScore;
    }

    public static abstract class ResultCallback {
        /**
         * selectedTags is null when success is false or nothing was selected.
         */
        public abstract void onResult(Object owner, boolean success, ArrayList<Integer> selectedTags);
    }

    interface DataCallback {
        void onData(byte[] data);
    }

    private static class MapEntry {
        int id;
        int flags;
        int categoryIndex;
        String title;
        String author;
    }

    /**
     * weight is the lowest score that counts as a match. count is how many cells a candidate may
     * exceed the source by. count2 caps the shortfall and the offset range.
     */
    private static class MatchParams {
        float weight;
        int count, count2;

        MatchParams(float w, int cnt, int cnt2) {
            weight = w;
            count = cnt;
            count2 = cnt2;
        }
    }

    static class ItemViewHolder {
        View container, rowDivider;

        View topBar, divider, midBar, specialBar, bottomBar;
        ImageView thumbImage, statusIcon, statusIcon2, lockIcon, arrowIcon, markIcon;

        TextView titleText, subtitleText, authorText, nameText, sizeText, sizeText2;
        RatingBar ratingBar, difficultyBar, qualityBar;
        PixelImageView thumbnail, preview;

        View leftPanel, rightPanel;
        LinearLayout infoLayout, ratingLayout;
        ProgrBar progressBar;

        View header, menuButton, footer, ratingDivider;
        View actionHolder, actionRow, badgeRow;

        int position, colorIndex;

        /**
         * Both fields are volatile so a write from one thread is visible to another.
         */
        volatile AnswerReward.Puzzle boundItem;
        volatile boolean busy;
        boolean selected, expanded;
    }

    private static void showBannedList(final BaseActivity activity) {
        ArrayList<ApiClient.RequestParam> params = new ArrayList<>();
        RequestHelper.addParams(params, false);

        ApiClient.send(UApp.appContext, params, null, null, false, new ApiClient.BaseCallback() {
            @Override
            public void onResponse(ApiClient client, int statusCode, byte[] response, String error) {
                // Status 0 is success. The body is a count, then for each entry an id, flags, a
                // category index, a title and an author.
                if (statusCode == 0) {
                    DataInputStream reader = new DataInputStream(new ByteArrayInputStream(response));
                    try {
                        int count = reader.readInt();
                        if (count == 0) {
                            UDialog.createMessageDialog(activity, "List is empty");
                            return;
                        }

                        BanListAdapter bansAdapter = new BanListAdapter(activity);

                        for (int i = 0; i < count; ++i) {
                            MapEntry entry = new MapEntry();
                            entry.id = reader.readInt();
                            // Only bits 3 to 6 of the flags are kept.
                            entry.flags = reader.readInt() & RES_LIST_MAPS_FLAGS_MASK;
                            entry.categoryIndex = reader.readInt();
                            entry.title = Util.readString(reader);
                            entry.author = Util.readString(reader);
                            bansAdapter.bans.add(entry);
                        }

                        UDialog dialog = new UDialog(activity);
                        dialog.setTitle("Banned list");
                        dialog.setTitleBold();
                        dialog.setTitlePadding();
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.view_dlg_list2, null);

                        ((ListView) view.findViewById(R.id.list)).setAdapter(bansAdapter);
                        dialog.setContentView(view, 1, false);
                        dialog.show(true);
                    } catch (IOException ignored) {}
                } else if (!ApiClient.isSilentError(statusCode) && activity.isActive()) {
                    Spannable message = ApiClient.linkify(ApiClient.errorText(activity, statusCode, error));
                    UDialog.createSpannedMessageDialog(activity, message).setMessageMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    private void applyMarks(boolean forceSort, HashMap<AnswerReward.Puzzle, String> customTexts) {
        this.forceSort = forceSort;
        this.customTexts = customTexts;
        switchMode(20);
    }

    private void showSimilarPercents(AnswerReward.Puzzle map) {
        CellScores scoreData = duplicates.get(map);
        if (scoreData == null || scoreData.scores == null)
            return;
        favoriteItems.clear();
        for (AnswerReward.Puzzle scored : scoreData.scores.keySet()) {
            AnswerReward.Puzzle originalMap = UApp.AppState.selectedMap.findById(scored.getId());
            if (originalMap != null)
                favoriteItems.add(originalMap);
        }
        // map goes in at the front before sorting. It has no score of its own, so it gets no
        // percentage text.
        favoriteItems.add(0, map);
        Collections.sort(favoriteItems, new ScoreComparator(scoreData.scores));
        HashMap<AnswerReward.Puzzle,String> texts = new HashMap<>();
        for (AnswerReward.Puzzle scored : favoriteItems) {
            Float value = scoreData.scores.get(scored);
            if (value == null)
                continue;
            // Locale.US keeps a dot as the decimal separator, so 0.8234 becomes "\n82.34%".
            texts.put(scored, String.format(Locale.US, "\n%.2f%%", value * 100.0f));
        }
        applyMarks(false, texts);
    }

    private void showGroupedMatches() {
        if (duplicates.isEmpty())
            return;
        // This local list shadows the field, so the field is reached through this.duplicates
        // below.
        ArrayList<AnswerReward.Puzzle> duplicates = new ArrayList<>();
        favoriteItems.clear();
        HashMap<AnswerReward.Puzzle, String> texts = new HashMap<>();
        for (Map.Entry<AnswerReward.Puzzle,CellScores> entry : this.duplicates.entrySet()) {
            AnswerReward.Puzzle scored = entry.getKey();
            AnswerReward.Puzzle originalMap = UApp.AppState.selectedMap.findById(scored.getId());
            if (originalMap == null)
                continue;
            // A map already placed, as a group head or as a member, is skipped, so each map
            // appears only once in the list.
            if (favoriteItems.contains(originalMap))
                continue;

            // The group head is listed even when none of its matches survive the filters below.
            favoriteItems.add(originalMap);

            HashMap<AnswerReward.Puzzle, Float> scores = entry.getValue().scores;
            // The count covers every scored entry, including ones filtered out below.
            texts.put(originalMap, String.format(Locale.US, "\n---- (%d) ----", scores.size()));

            duplicates.clear();
            for (Map.Entry<AnswerReward.Puzzle,Float> scoreEntry : scores.entrySet()) {
                Float value = scoreEntry.getValue();
                if (value == null)
                    continue;
                // Only scores at or above the default threshold join a group.
                if (value < DEFAULT_MATCH.weight)
                    continue;
                AnswerReward.Puzzle scored1 = scoreEntry.getKey();
                AnswerReward.Puzzle originalMap1 = UApp.AppState.selectedMap.findById(scored1.getId());
                if (originalMap1 == null)
                    continue;
                if (favoriteItems.contains(originalMap1))
                    continue;
                duplicates.add(originalMap1);
                texts.put(originalMap1, String.format(Locale.US, "\n%.2f%%", value * 100.f));
            }
            if (duplicates.isEmpty())
                continue;
            Collections.sort(duplicates, new ScoreComparator(scores));
            favoriteItems.addAll(duplicates);
        }
        applyMarks(false, texts);
    }

    private void startMatchTask(AnswerReward.Puzzle map, MatchParams params) {
        // currentLoader is static, so only one loader runs at a time across all instances. A
        // second request is dropped, not queued.
        if (currentLoader != null)
            return;
        (currentLoader = new MapLoader()).startLoading(this, map, null, params);
    }

    private void startScan(ArrayList<AnswerReward.PuzzleEntry> maps) {
        if (maps == null || maps.isEmpty())
            return;
        if (currentLoader != null)
            return;
        // Entries that are not downloaded are queued first. The queue is sent and the list
        // refreshed only when at least one entry was queued.
        boolean sendList = false;
        for (AnswerReward.PuzzleEntry mapEntry : maps) {
            if (mapEntry.isDownloaded())
                continue;
            sendList |= queueEntry(mapEntry);
        }
        if (sendList) {
            sendQueuedDownloads();
            adapter.notifyDataSetChanged();
        }

        // Results from the previous scan are dropped before the new one starts.
        duplicates.clear();

        (currentLoader = new MapLoader()).startLoading(this, null, maps, DEFAULT_MATCH);
    }

    // ----------------------------------------------------------------

    private final static MatchParams DEFAULT_MATCH = new MatchParams(0.75f, 6, 6);

    /**
     * Scores how closely temp matches map, from 0 to 1. It returns 0 for the same object, a
     * different type, sizes too far apart, or a pattern that fails to load. src already holds
     * map's cells, and tmp is refilled here with temp's cells.
     */
    private static float matchScore(AnswerReward.Puzzle map, AnswerReward.Puzzle temp, CellMath.Pattern src, CellMath.Pattern tmp, MatchParams p) throws Exception {
        float r = 0;
        if (temp == map)
            return 0;
        if (temp.getType() != map.getType())
            return 0;

        // ----

        int w = Math.min(map.width, temp.width);
        int h = Math.min(map.height, temp.height);

        // The allowed shortfall per side is p.count2, cut for small puzzles to (size+4)/10. A
        // width of 15 gives min(6, 1) = 1 cell, while widths from 25 up keep the full 6.
        int startX = p.count2;
        if (w < 25)
            startX = Math.min(startX, (w + 4) / 10);

        int startY = p.count2;
        if (h < 25)
            startY = Math.min(startY, (h + 4) / 10);

        // A candidate may be up to startX narrower or p.count wider than the source. Rejecting
        // here avoids loading its pattern at all.
        if ((temp.width < (src.width - startX)) || (temp.width > (src.width + p.count)))
            return 0;
        if ((temp.height < (src.height - startY)) || (temp.height > (src.height + p.count)))
            return 0;

        // ---

        if (!tmp.load(temp, temp.width, temp.height))
            return 0;

        // -----

        int dx = Math.abs(tmp.width - src.width);
        int dy = Math.abs(tmp.height - src.height);
        // Once the real loaded sizes are known, both the wider and the narrower direction are held
        // to startX/startY.
        if ((dx > startX) || dy > startY)
            return 0;

        if ((tmp.width == src.width) && (tmp.height == src.height))
            return bestCorrelation(tmp, src, 0, 0, p);

        // the pattern with fewer rows is slid over the other one
        boolean tmpFirst = tmp.height < src.height;
        CellMath.Pattern first = tmpFirst ? tmp : src;
        CellMath.Pattern second = tmpFirst ? src : tmp;
        // When the first pattern is wider, its offsets go negative so correlate() skips its
        // leading columns. Widths 12 against 10 give x+startPos from -2 to 0.
        int startPos = first.width <= second.width ? 0 : (second.width - first.width);

        // Every offset up to dx by dy is tried and the best score is kept. A size difference of 2
        // by 3 costs 12 correlations.
        for (int y = 0; y <= dy; y++) {
            for (int x = 0; x <= dx; x++) {
                float res = bestCorrelation(first, second, x + startPos, y, p);
                if (r < res)
                    r = res;
            }
        }

        return r;
    }

    // ---------------

    // color pair counts and used-color markers reused by correlate()
    private static int columnWidths[] = null;
    private static boolean columnHidden[] = null;
    private static boolean rowHidden[] = null;

    private static float bestCorrelation(CellMath.Pattern a, CellMath.Pattern b, int startX, int startY, MatchParams p) {
        // The mirrored comparison runs only when the straight one falls below p.weight. Its result
        // is then returned in place of the straight score.
        float score = correlate(a, b, startX, startY, false);
        if (score < p.weight)
            score = correlate(a, b, startX, startY, true);
        return score;
    }

    private static float correlate(CellMath.Pattern a, CellMath.Pattern b, int startX, int startY, boolean reversed) {
        // Buffers are sized for at most 16 colors per pattern (16*16 pair counts). A freshly
        // allocated array is already zero, so later calls clear only the entries this color pair
        // can reach.
        if (columnWidths == null) {
            columnWidths = new int[256];
            columnHidden = new boolean[16];
            rowHidden = new boolean[16];
        } else {
            int n = a.colorCount * b.colorCount;
            for (int i = 0; i < n; i++)
                columnWidths[i] = 0;
            for (int i = 0; i < a.colorCount; i++)
                columnHidden[i] = false;
            for (int i = 0; i < b.colorCount; i++)
                rowHidden[i] = false;
        }

        int capacity = Math.min(a.width, b.width);
        int sx = 0;

        // A negative startX shifts the read start inside a instead of b, so both sides still cover
        // capacity columns.
        if (startX < 0) {
            sx = -startX;
            startX = 0;
        }

        for (int y = 0; y < a.height; y++) {
            int colOffset1 = a.width * y;
            // In reversed mode each row of a is read right to left, which matches b against a's
            // mirror image.
            int index1 = reversed ? (a.width - 1 - sx) : sx;
            int colOffset2 = (startY + y) * b.width + startX;
            for (int x = 0; x < capacity; x++) {
                int val1 = a.cells[colOffset1 + index1];
                int val2 = b.cells[colOffset2 + x];
                // Cells are counted per (b color, a color) pair, using a.colorCount as the row
                // stride.
                columnWidths[val2 * a.colorCount + val1]++;
                if (reversed)
                    index1--;
                else
                    index1++;
            }
        }

        int n = Math.min(a.colorCount, b.colorCount);
        int score = 0;

        // greedily pair the colors with the most matching cells
        for (int q = 0; q < n; q++) {
            int maxVal = 0;
            int bx = 0, by = 0;

            for (int c1 = 0; c1 < a.colorCount; c1++) {
                if (columnHidden[c1])
                    continue;
                for (int c2 = 0; c2 < b.colorCount; c2++) {
                    if (rowHidden[c2])
                        continue;
                    int val = columnWidths[c2 * a.colorCount + c1];
                    if (maxVal < val) {
                        maxVal = val;
                        bx = c1;
                        by = c2;
                    }
                }
            }

            // Each round takes the largest count among unused colors and retires both colors, so
            // no color is paired twice. There are min(colorCount) rounds.
            score += maxVal;
            columnHidden[bx] = true;
            rowHidden[by] = true;
        }

        // The result is the share of overlapping cells that land on paired colors. 80 of 10 x 10
        // gives 0.8, which passes the 0.75 default threshold.
        return (float) score / (capacity * a.height);
    }

    private static class NameComparator extends BaseItemComparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle o1, AnswerReward.Puzzle o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();
            boolean empty1 = TextUtils.isEmpty(name1);
            boolean empty2 = TextUtils.isEmpty(name2);
            // Empty names sort after non-empty ones in ascending order. Equal names fall back to
            // compareWithDirection().
            if (empty1 || empty2)
                return (empty1 && empty2 ? 0 : (empty1 ? 1 : -1)) * direction;
            int v = name1.compareToIgnoreCase(name2);
            return v == 0 ? compareWithDirection(o1, o2, direction) : (v * direction);
        }
    }

    private static class RatingComparator2 extends BaseItemComparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle o1, AnswerReward.Puzzle o2) {
            float value1 = o1.getRating();
            float value2 = o2.getRating();
            // A higher rating comes first when direction is positive.
            return (value1 == value2) ? compareWithDirection(o1, o2, direction) : ((value1 < value2 ? 1 : -1) * direction);
        }
    }

    // ----------------------------------------------------------------

    private static final int RES_LIST_MAPS_FLAGS_MASK = 0x78;

    private static class CapitalizeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Acts only when the insert replaces the whole field content, so the field ends up
            // holding just the new text.
            if ((dest.length() - (dend - dstart)) != 0)
                return null;

            // Inputs shorter than 3 characters, such as single keystrokes, pass through unchanged.
            // Pasting "abc" into an empty field yields "Abc".
            if ((end - start) < 3)
                return null;

            char c = source.charAt(start);
            if (Character.isUpperCase(c))
                return null;

            StringBuilder builder = new StringBuilder();
            builder.append(Character.toUpperCase(c));

            for (int i = start + 1; i < end; ++i)
                builder.append(source.charAt(i));

            // The source's spans are copied onto the result so styled pasted text keeps its
            // styling.
            if (source instanceof Spanned) {
                SpannableString result = new SpannableString(builder);
                TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, result, 0);
                return result;
            }

            return builder;
        }
    }
    // --------------------------------------------------------------------

    public static void showTagPicker(final BaseActivity activity, final boolean isEdit, String mode, boolean twoColumns, final Object owner, final ResultCallback callback) {

        final Dialog dialog = new Dialog(activity);
        UDialog.configureDialog(dialog, true);
        dialog.setCanceledOnTouchOutside(false);

        final ArrayList<Integer> selected = new ArrayList<>();

        if (mode != null) {
            for (int i = 0; i < mode.length(); ++i)
                selected.add(AnswerReward.indexOfCode(mode.charAt(i) - 32));
        }

        final MapItemAdapter adapter = new MapItemAdapter(activity, twoColumns, null, selected);
        adapter.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Object tag = v.getTag();
                if (tag == null || !(tag instanceof Integer))
                    return;

                int sel = (Integer) tag;

                if (selected.contains(sel)) {
                    // The cast makes remove() drop the value rather than the element at that
                    // index.
                    selected.remove((Integer) sel);
                    v.setSelected(false);
                } else if (selected.size() < ((mode != null) ? 6 : (isEdit ? 1 : 2))) {
                    boolean dupFound = false;
                    if (selected.size() > 0 && mode == null) {
                        int first = selected.get(0);
                        AnswerReward.Box b1 = AnswerReward.boxes[first];
                        AnswerReward.Box b2 = AnswerReward.boxes[sel];
                        // A second tag in the same group as the first replaces it. A tag whose
                        // type equals the first's group is refused.
                        if (b2.group != 0 && ((b2.group == b1.type) || (b2.group == b1.group))) {
                            selected.remove(0);
                            dupFound = true;
                        } else if (b1.group != 0 && (b1.group == b2.type))
                            return;
                    }
                    selected.add(sel);
                    v.setSelected(true);
                    // A full refresh clears the highlight of the replaced first tag, whose view is
                    // not touched here.
                    if (dupFound)
                        adapter.notifyDataSetChanged();
                }
            }
        };

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dlg_tags, null);
        UApp.setupFonts(contentView, false);

        BaseActivity.styleView(contentView);

        if (twoColumns) {
            contentView.findViewById(R.id.list).setVisibility(View.GONE);
            HeaderGridView grid = (HeaderGridView) contentView.findViewById(R.id.grid);
            grid.setVisibility(View.VISIBLE);
            if (!isEdit && (mode == null)) {
                View headerView = inflater.inflate(R.layout.dlg_tags_listhdr, null);
                grid.addHeaderView(headerView, null, false);
            }
            grid.setAdapter(adapter);
        } else {
            ListView list = (ListView) contentView.findViewById(R.id.list);
            if (!isEdit && (mode == null)) {
                View headerView = inflater.inflate(R.layout.dlg_tags_listhdr, null);
                list.addHeaderView(headerView, null, false);
            }
            list.setAdapter(adapter);
        }

        contentView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null)
                    callback.onResult(owner, true, selected.isEmpty() ? null : selected);
            }
        });
        contentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null)
                    callback.onResult(owner, false, null);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling with back reports failure, the same as the cancel button.
                if (callback != null)
                    callback.onResult(owner, false, null);
            }
        });
        dialog.setContentView(contentView);
        dialog.show();
    }

    private static void showPairPicker(final BaseActivity ctx, final AnswerReward.PuzzleEntry map, MapsActivity activity, boolean isEdit, final int ignoreMode) {
        // Outside multi-select the picker acts on the single map. In multi-select it acts on the
        // selection and returns early when nothing is selected.
        if (activity != null && !activity.multiSelect)
            activity = null;
        if (activity != null && activity.selectedItems.isEmpty())
            return;
        final MapsActivity activity2 = activity;
        final AnswerReward.PuzzleEntry map2 = (activity2 != null) ? null : map;

        // The one-tag edit limit applies only when ignoreMode is set.
        showTagPicker(ctx, isEdit && (ignoreMode != 0), null, true, null, new ResultCallback() {
            @Override
            public void onResult(Object owner, final boolean success, ArrayList<Integer> selected) {

                if (!success || selected == null || selected.isEmpty())
                    return;

                int sel1 = selected.get(0);
                final int type1 = AnswerReward.boxes[sel1].type;

                int type2 = 0;
                // type2 stays 0 when only one tag was picked.
                if (selected.size() >= 2) {
                    int sel2 = selected.get(1);
                    type2 = AnswerReward.boxes[sel2].type;
                }

                if (ignoreMode != 0) {
                    if (ignoreMode == type1) {
                        UDialog.createMessageDialog(ctx, "Already set");
                        return;
                    }
                }

                // For a single map, a tag already in either slot, or the same pair in either
                // order, is refused.
                if (activity2 == null && !isEdit) {
                    if (type2 == 0) {
                        if ((map2.getFirstTag() == type1) || (map2.getSecondTag() == type1)) {
                            UDialog.createMessageDialog(ctx, "Already set");
                            return;
                        }
                    } else {
                        if (((map2.getFirstTag() == type1) && (map2.getSecondTag() == type2)) ||
                            ((map2.getFirstTag() == type2) && (map2.getSecondTag() == type1))) {
                            UDialog.createMessageDialog(ctx, "Already set");
                            return;
                        }
                    }
                }

                sendTagUpdate(ctx, map2, activity2, type1, type2, isEdit, ignoreMode, 0);
            }
        });
    }

}
