package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

    private ItemAdapter adapter;
    private boolean busy, paused, editMode2, multiSelect, showTags;
    private RequestHelper.ListController listController;

    private ArrayList<AnswerReward.PuzzleEntry> mapList = new ArrayList<>();
    private HashSet<AnswerReward.Puzzle> selectedItems = new HashSet<>();
    private int listMode = 21, cachedSort = -1;
    private int selectedIndex = -1, viewMode;
    private View headerView, dividerView;
    private AnswerReward.PuzzleGroup currentGroup;
    private AnswerReward.Puzzle selectedPuzzle;
    private Animation fadeAnim;

    /**
     * For each puzzle, this holds the match scores against other puzzles; it is read by "Delete
     * duplicate" and emptied by "Clear similar results".
     */
    private HashMap<AnswerReward.Puzzle, CellScores> duplicates = new HashMap<>();
    public static String lastMessage;

    /**
     * Used by single-entry "Find similar".
     */
    private static final MatchParams DEFAULT_MATCH = new MatchParams(0.75f, 6, 6);
    /**
     * Used by "Find more": lower weight and larger counts than DEFAULT_MATCH.
     */
    private static final MatchParams largeSpec = new MatchParams(0.65f, 10, 10);

    static class ItemViewHolder {

        View container;
        TextView nameText, subtitleText, authorText, sizeText, sizeText2, extraText;
        PixelImageView thumbnail, preview;
        ImageView statusIcon, statusIcon2, thumbImage, previewImage, lockIcon, arrowIcon;
        View menuButton, rightPanel, leftPanel, divider, actionHolder, actionRow, topBar, bottomBar,
                header, badgeView, badgeView2, rowDivider, badgeRow, ratingDivider, footer;
        RatingBar ratingBar, qualityBar, difficultyBar;
        LinearLayout infoLayout, ratingLayout;
        ProgrBar progressBar;
        boolean selected, expanded;
        /**
         * volatile makes a write from one thread visible to others without locking.
         */
        volatile boolean busy;
        volatile AnswerReward.Puzzle boundItem;
        int position, colorIndex;
    }

    // Capitalizes the first letter when a whole word (3+ chars) is entered into an empty field
    private static class CapitalizeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // This only acts when the field would hold nothing but the new text after the replace,
            // so edits inside existing text are never changed.
            if (dest.length() - (dend - dstart) != 0) return null;
            // Inserts shorter than 3 chars, such as single keystrokes, are returned as null, which
            // keeps the source unchanged.
            if (end - start < 3) return null;
            char ch = source.charAt(start);
            if (Character.isUpperCase(ch)) return null;
            StringBuilder s = new StringBuilder();
            s.append(Character.toUpperCase(ch));
            for (int i = start + 1; i < end; i++) s.append(source.charAt(i));
            // For styled input, this returns a SpannableString so the source's spans are copied
            // onto the capitalized text.
            if (source instanceof Spanned) {
                SpannableString range = new SpannableString(s);
                TextUtils.copySpansFrom((Spanned) source,
                        start, s.length(), null, range, 0);
                return range;
            } else {
                return s;
            }
        }
    }

    /**
     * maxScore plus the per-puzzle scores for one puzzle's matches.
     */
    private static class CellScores {
        float maxScore;
        HashMap<AnswerReward.Puzzle, Float> scores;
    }

    /**
     * Sorts puzzles by author, ignoring case.
     */
    private static class NameComparator extends BaseItemComparator {
        private NameComparator() {
            super();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle v1, AnswerReward.Puzzle v2) {

            String n1 = v1.getAuthor();
            String n2 = v2.getAuthor();
            boolean bEmpty1 = TextUtils.isEmpty(n1);
            boolean bEmpty2 = TextUtils.isEmpty(n2);


            int c;
            // Empty or null authors sort after named ones in ascending order; the result is
            // multiplied by direction so the whole order flips. Equal names fall back to
            // compareWithDirection.
            if (bEmpty1 || bEmpty2) {
                if (bEmpty1 && bEmpty2) c = 0; else if (bEmpty1) c = 1; else c = -1;
                return c * direction;
            }
            c = n1.compareToIgnoreCase(n2);
            return c ==  0 ? compareWithDirection(v1, v2, direction) : c * direction;
        }
    }

    /**
     * Sorts puzzles by title, ignoring case.
     */
    private static class NameComparator2 extends BaseItemComparator {
        private NameComparator2() {
            super();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((AnswerReward.Puzzle) o1, (AnswerReward.Puzzle) o2);
        }

        @Override
        public int compareItems(AnswerReward.Puzzle v1, AnswerReward.Puzzle v2) {

            String n1 = v1.getTitle();
            String n2 = v2.getTitle();
            boolean bEmpty1 = TextUtils.isEmpty(n1);
            boolean bEmpty2 = TextUtils.isEmpty(n2);


            int c;
            // Same rule as NameComparator but keyed on title: empty titles go last, and ties go to
            // compareWithDirection.
            if (bEmpty1 || bEmpty2) {
                if (bEmpty1 && bEmpty2) c = 0; else if (bEmpty1) c = 1; else c = -1;
                return c * direction;
            }
            c = n1.compareToIgnoreCase(n2);
            return c ==  0 ? compareWithDirection(v1, v2, direction) : c * direction;
        }
    }

    private static class MatchParams {
        float weight; int count, count2;
        MatchParams(float _w, int _cnt, int _cnt2) { weight = _w; count = _cnt; count2 = _cnt2; }
    }

    private static class CountComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareScores((NamedValue) o1, (NamedValue) o2);
        }
        public int compareScores(NamedValue s1, NamedValue s2) {
            // This sorts by weight in descending order, so the highest weight comes first; equal
            // weights compare as 0.
            return s1.weight == s2.weight ? 0 : s1.weight < s2.weight ? 1 : -1;
        }
    }


    public static abstract class ResultCallback {
        public abstract void onResult(Object debug, boolean hasDups, ArrayList<Integer> globalStats);
    }


    /**
     * Runs one list menu action by its label. Most actions confirm with a dialog and send their op
     * only when OK is pressed. Actions that use mapsActivity expect the caller to pass the
     * activity showing the list.
     */
    static void runMenuAction(final String action, final BaseActivity ctx,
                              final AnswerReward.PuzzleEntry entry, View itemView, final int bigId,
                              final boolean toTop, final DataCallback dataCallback,
                              final boolean multiSelect, final MapsActivity mapsActivity,
                              String authorName, final int authorUserId)
    {

        // Nothing runs, not even a dialog, until the app reports ready.
        if (!UApp.isReady()) return;

        // A null authorName falls back to the entry's own author for dialog text and the "nm"
        // param.
        final String authorName2 = authorName == null ? entry.getAuthor() : authorName;
        final ArrayList<ApiClient.RequestParam> params = new ArrayList<>();
        RequestHelper.addCommonParams(params, false);
        if (entry != null)
            params.add(new ApiClient.RequestParam("id", entry.getId()));

        final ApiClient.BaseCallback callback = new ApiClient.BaseCallback() {
            @Override
            public void onResponse(ApiClient client, int resultCode, byte[] response, String respString) {
                showServerResult(ctx, resultCode, respString);
            }
        };

        // Branches match the action by reference (==), not by equals(). Callers must pass these
        // same string literals, which are interned; an equal string built at runtime will match no
        // branch.
        if (action == "Info") {
            params.add(new ApiClient.RequestParam("op", "i"));
            ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
        }
        else if (action == "Approve") {
            // Already-approved entries get no dialog.
            if (entry.isApproved())
                return;
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("APPROVE PUZZLE?\n" + entry.getTitle());
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The op is added only when OK is pressed, into the list shared by this call,
                    // which already holds the common params and id.
                    params.add(new ApiClient.RequestParam("op", "a"));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Unrecognize") {
            // Unrecognize is likewise offered only for entries not yet approved.
            if (entry.isApproved())
                return;
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("UNRECOGNIZE PUZZLE?\n" + entry.getTitle());
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "u"));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Rename") {
            showRenameDialog(ctx, entry, (String) null, bigId, toTop, dataCallback);
        }
        else if (action == "Delete") {
            showDeleteDialog(ctx, multiSelect ? null : entry,
                    multiSelect ? mapsActivity : null, dataCallback, null);
        }
        else if (action == "Delete duplicate") {
            if (mapsActivity != null) {
                CellScores scores = mapsActivity.duplicates.get(entry);
                if (scores != null) {
                    // This picks the partner with the highest score. Because mxw starts at 0, only
                    // positive scores count. For example, {A: 0.8, B: 0.9} picks B; if every score
                    // is 0 or less, best stays null and no dialog opens.
                    float mxw = 0; AnswerReward.Puzzle best = null;
                    for (Map.Entry<AnswerReward.Puzzle, Float> se : scores.scores.entrySet()) {
                        if (mxw < se.getValue()) {
                            mxw = se.getValue();
                            best = se.getKey();
                        }
                    }
                    if (best != null)
                        showDeleteDialog(ctx, multiSelect ? null : entry,
                                multiSelect ? mapsActivity : null, dataCallback, best);
                }
            }
        }

        else if (action == "Resurrect") {
            showResurrectDialog(ctx, entry, dataCallback);
        }
        else if (action == "Immune") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("IMMUNE PUZZLE?\n" + entry.getTitle());
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "im"));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Immune author") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("IMMUNE AUTHOR?\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ima"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }

        else if (action == "Multi select") {
            mapsActivity.multiSelect = true;
            // Starting multi-select resets the selection to just this entry.
            mapsActivity.selectedItems.clear();
            mapsActivity.selectedItems.add(entry);
            itemView.setSelected(true);
        }

        else if (action == "Add tags" || action == "Replace tags" || action == "Move to category") {
            // A category id is taken only in list mode 17 with a positive id at selectedIndex. A
            // found id forces replaceAll, so "Move to category" replaces tags. For example, "Add
            // tags" with cid 0 gives replaceAll false.
            int cid = 0;
            if (action == "Move to category" && mapsActivity != null && mapsActivity.listMode == 17)
                if (AnswerReward.categories[mapsActivity.selectedIndex].id > 0)
                    cid = AnswerReward.categories[mapsActivity.selectedIndex].id;
            boolean replaceAll = action == "Replace tags" || cid != 0;
            if (multiSelect)
                showPairPicker(ctx, null, mapsActivity, replaceAll, cid);
            else
                showPairPicker(ctx, entry, null, replaceAll, cid);
        }
        else if (action == "Remove from current category") {
            if (!multiSelect)
                return;
            // selectedIndex is checked against 0..80 before it indexes categories, and a zero id
            // opens no dialog.
            if (mapsActivity != null && mapsActivity.listMode == 17 &&
                    mapsActivity.selectedIndex >= 0 && mapsActivity.selectedIndex < 81) {
                int cid = AnswerReward.categories[mapsActivity.selectedIndex].id;
                if (cid != 0)
                    showRemoveTagDialog(ctx, null, mapsActivity, cid, null);
            }
        }

        else if (action == "Select all") {
            if (!multiSelect)
                return;
            final ArrayList<AnswerReward.Puzzle> items = mapsActivity.getCurrentItems();
            if (items == null)
                return;
            // This adds to the current selection; the HashSet ignores items already selected.
            for (AnswerReward.Puzzle entry2 : items)
                mapsActivity.selectedItems.add(entry2);
            mapsActivity.adapter.notifyDataSetChanged();
        }

        else if (action == "Boost") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("BOOST PUZZLE?\n" + entry.getTitle());
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "boost"));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Limit publish") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("LIMIT AUTHOR?\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ban"));
                    params.add(new ApiClient.RequestParam("flg", "16"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Ban account") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("BAN USER?\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ban"));
                    params.add(new ApiClient.RequestParam("flg", "32"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Mark comment") {

            // A bigId of 0 means there is no comment to mark, so no dialog is shown.
            if (bigId == 0)
                return;
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("MARK COMMENT?");
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "mc"));
                    params.add(new ApiClient.RequestParam("mc", String.valueOf(bigId)));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, new ApiClient.BaseCallback() {

                        @Override
                        public void onResponse(ApiClient client, int resultCode, byte[] response, String respString) {
                            // The raw response is passed on only when resultCode is 0; the server
                            // result is shown either way.
                            if (resultCode == 0 && dataCallback != null) {
                                dataCallback.onData(response);
                            }
                            showServerResult(ctx, resultCode, respString);
                        }
                    });
                }
            });
            dlg.show(true);
        }

        else if (action == "Ban chat") {
            final UDialog dlg = new UDialog(ctx);
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dlg_adm_ban, null);
            styleDialog(dialogView);
            String msg = "BAN USER TO CHAT?\n" + authorName2;
            ((TextView) dialogView.findViewById(R.id.textTitle)).setText(msg);
            final EditText extraEdit = ((EditText) dialogView.findViewById(R.id.edExtraText));
            final EditText daysEdit = ((EditText) dialogView.findViewById(R.id.edDays));
            daysEdit.append("5");
            dlg.setView(dialogView, 1, false);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ban"));
                    params.add(new ApiClient.RequestParam("flg", "8"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    // Days defaults to "5". Blank, non-numeric or non-positive input leaves out
                    // the "days" param.
                    String daysText = daysEdit.getText().toString().trim();
                    int days = 0; try { days = Integer.valueOf(daysText); } catch (NumberFormatException ignore) {}
                    if (days > 0)
                        params.add(new ApiClient.RequestParam("days", String.valueOf(days)));
                    String extra = "";
                    String extraEditText = extraEdit.getText().toString().trim();
                    if (!Util.isEmpty(extraEditText)) {
                        if (!Util.isEmpty(extra))
                            extra += " ";
                        extra += extraEditText;
                    }
                    if (!Util.isEmpty(extra)) {
                        // The message is cut to 255 chars and then trimmed again, so it can end up
                        // shorter than 255.
                        if (extra.length() > 255)
                            extra = extra.substring(0, 255).trim();
                        params.add(new ApiClient.RequestParam("umsg", extra));
                    }
                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Ban by uid (stop mults)") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("BAN USER BY UID?\n(include ban to chat and limit publish)\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This builds a fresh parameter list with only the common params, so unlike
                    // the other ban actions this request carries no "id" of the entry.
                    ArrayList<ApiClient.RequestParam> params2 = new ArrayList<ApiClient.RequestParam>();
                    RequestHelper.addCommonParams(params2, false);
                    params2.add(new ApiClient.RequestParam("op", "ban"));
                    params2.add(new ApiClient.RequestParam("flg", "88"));
                    params2.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params2, null, null, false, callback);
                }
            });
            dlg.show(true);
        }
        else if (action == "Remove ban") {
            final UDialog dlg = new UDialog(ctx);
            dlg.setMessage("AMNESTY?\n" + authorName2);
            dlg.addButton(R.string.Cancel, null);
            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    params.add(new ApiClient.RequestParam("op", "ban"));
                    params.add(new ApiClient.RequestParam("flg", "0"));
                    params.add(new ApiClient.RequestParam("nm", authorName2));
                    ApiClient.send(UApp.apiUrl, params, null, null, false, new ApiClient.BaseCallback() {

                        @Override
                        public void onResponse(ApiClient client, int resultCode, byte[] response, String respString) {
                            // Same as "Mark comment": dataCallback receives data only on
                            // resultCode 0.
                            if (resultCode == 0 && dataCallback != null) {
                                dataCallback.onData(response);
                            }
                            showServerResult(ctx, resultCode, respString);
                        }
                    });
                }
            });
            dlg.show(true);
        }
        else if (action == "Download all") {
            mapsActivity.startBulkDownload();
        }
        else if (action == "Unload") {
            entry.unload();
            if (ctx instanceof MapsActivity) {
                MapsActivity act = (MapsActivity) ctx;
                // selectedPuzzle and viewMode are updated before the adapter rebinds, so the
                // redrawn rows see the new values.
                act.selectedPuzzle = entry;
                act.viewMode++;
                act.adapter.notifyDataSetChanged();
            }
        }
        else if (action == "Analyze") {
            // Any exception from loading or starting the analyzer is dropped, so the menu action
            // returns normally.
            try {
                Solver.Analyzer an2 = new Solver.Analyzer();
                an2.load(entry, true);
                Solver.Analyzer.start(an2, 4, false, true, new Solver.Analyzer.AnalyzerCallback());
            } catch (Exception e) {
            }
        }
        else if (action == "Show ID") {
            // This toggles the busy flag and rebinds every row.
            mapsActivity.busy = !mapsActivity.busy;
            mapsActivity.adapter.notifyDataSetChanged();
        }

        else if (action == "Deleted list full") {
            mapsActivity.reloadList(false);
        }
        else if (action == "Deleted list by users") {
            mapsActivity.reloadList(true);
        }
        else if (action == "Ban list") {
            showBannedList(ctx);
        }
        else if (action == "Find similar") {
            if (mapsActivity == null)
                return;
            if (multiSelect) {
                ArrayList<AnswerReward.PuzzleEntry> items = new ArrayList<>();
                for (AnswerReward.Puzzle entry2 : mapsActivity.selectedItems) {
                    if (entry2 instanceof AnswerReward.PuzzleEntry)
                        items.add((AnswerReward.PuzzleEntry) entry2);
                }
                // The list is cleared before the scan of the selected entries starts.
                mapsActivity.clearList(true);
                mapsActivity.startScan(items);
            }
            else
                mapsActivity.startMatchTask(entry, DEFAULT_MATCH);
        }
        else if (action == "Find more") {
            if (mapsActivity == null)
                return;
            mapsActivity.startMatchTask(entry, largeSpec);
        }
        else if (action == "^ Find similar all to top ^") {
            if (mapsActivity == null)
                return;
            ArrayList<AnswerReward.Puzzle> items = mapsActivity.getCurrentItems();
            if (items == null)
                return;
            ArrayList<AnswerReward.PuzzleEntry> items2 = new ArrayList<>();
            // This collects items from the start of the list up to and including the clicked
            // entry. Items that are not PuzzleEntry are skipped but still checked as the stop
            // point. If entry is absent, the whole list is scanned.
            for (AnswerReward.Puzzle entry2 : items) {
                if (entry2 instanceof AnswerReward.PuzzleEntry)
                    items2.add(((AnswerReward.PuzzleEntry) entry2));
                if (entry2 == entry)
                    break;
            }
            mapsActivity.startScan(items2);
        }
        else if (action == "Show similar results") {
            mapsActivity.showGroupedMatches();
        }

        else if (action == "Clear similar results") {
            mapsActivity.duplicates.clear();
            mapsActivity.adapter.notifyDataSetChanged();
        }

        else if (action == "Private message") {

            final UDialog dlg = new UDialog(ctx);

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dlg_adm_pm, null);
            styleDialog(dialogView);
            String msg = "PRIVATE MESSAGE:\n" + authorName2;
            ((TextView) dialogView.findViewById(R.id.textTitle)).setText(msg);
            final EditText ed = ((EditText) dialogView.findViewById(R.id.edMsg));

            dlg.setView(dialogView, 1, false);

            dlg.addButton(R.string.Cancel, null);

            dlg.addButton(R.string.Ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String msg = ed.getText().toString().trim();
                    // An empty or blank message sends nothing.
                    if (Util.isEmpty(msg))
                        return;

                    // This sends its own parameter list with the target user_id instead of the
                    // entry id.
                    ArrayList<ApiClient.RequestParam> params = new ArrayList<>();
                    RequestHelper.addCommonParams(params, false);
                    params.add(new ApiClient.RequestParam("op", "pm"));
                    params.add(new ApiClient.RequestParam("text", msg));
                    params.add(new ApiClient.RequestParam("user_id", String.valueOf(authorUserId)));

                    ApiClient.send(UApp.apiUrl, params, null, null, false, callback);
                    UApp.state.pendingRequest = null;
                }

            });

            dlg.show(true);
        }

    }

    interface DataCallback {
        void onData(byte[] data);
    }

}
