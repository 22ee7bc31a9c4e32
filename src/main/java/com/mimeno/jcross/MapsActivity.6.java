package com.mimeno.jcross;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.util.Logger;
import com.mimeno.util.Util;
import com.mimeno.views.ProgrBar;
import com.mimeno.views.RatingBar;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Displays the list of puzzles.
 */
@SuppressLint("InflateParams")
public class MapsActivity extends BaseActivity implements RequestHelper.Listener {

    private ArrayList<AnswerReward.PuzzleEntry> mapList = new ArrayList<>();

    private ApiClient pendingCache;
    private ApiClient activeCache;
    private AnswerReward.PuzzleEntry selectedMap;
    private ItemAdapter adapter;
    private Dialog dialog;
    private AbsListView absListView;
    private int lastPos;
    private int currentMode = 21;
    private int viewMode;
    private int backMode = 24;
    private int cachedSort = -1;
    private float density;                   // display resolution scale factor
    private int previewType;
    private int categoryIndex;
    private boolean editMode;
    private boolean showTags;
    private boolean paused;

    private boolean needsRefresh, needsRedraw, busyFlag, busy2, dirty;
    public static String lastMessage;

    private static boolean dataChanged;

    private ArrayList<AnswerReward.PuzzleGroup> folderList = new ArrayList<>();
    private AnswerReward.PuzzleGroup currentGroup;
    private ArrayList<AnswerReward.Puzzle> favoriteItems = new ArrayList<>();
    private View emptyView, spacerView;
    private boolean errorShown = false;
    private int downloadCursor = -1;

    private void fetchNewPuzzles(final int minAgeSeconds, final boolean showDialogOnError) {
        // Runs only in folder mode, with no hand-off to the editor, and with no list request
        // already out.
        if (!isFolderMode() || (busyFlag) || (activeCache != null)) {
            return;
        }

        // Skips the request if the last list download is more recent than minAgeSeconds.
        if (!UApp.isIntervalPassed(UApp.instance.getLong("last_dwllist_time", 0L), minAgeSeconds)) {
            return;
        }

        showSpinner();

        final ArrayList<ApiClient.RequestParam> pl = new ArrayList<>();
        pl.add(new ApiClient.RequestParam("aid", String.valueOf(UApp.instance.catalogManager.accountId)));
        pl.add(new ApiClient.RequestParam("ts",
                String.valueOf(UApp.instance.catalogManager.listTimestamp & 0xFFFFFFFFL)));

        activeCache = ApiClient.send(UApp.urlGetList, pl, null, null, false, new ApiClient.BaseCallback() {
            @Override
            public void onComplete(ApiClient pr, int code, byte[] rd, String err) {
                // Replies to a request that is no longer the active one are ignored.
                if (pr != activeCache) {
                    return;
                }

                Logger.log("get_list, result: " + code + " " + err);

                // Taken before parsing so that growth of the list can be detected afterwards.
                int oldCount = isFolderMode() ? currentGroup.puzzles.size() : 0;

                if (code == 0) {
                    code = UApp.instance.catalogManager.parseList(MapsActivity.this, rd);
                    dataChanged = false;
                }

                hideSpinner();

                if (code == 0) {
                    // While busy2 is set the list is not rebuilt. The flags stay set for the
                    // 1401/1410 path to use later.
                    if (!busy2) {
                        needsRefresh = needsRedraw = true;

                        if (isFolderMode()) {
                            int fv = absListView.getLastVisiblePosition();
                            // Auto-scroll only if the last row was visible before the refresh,
                            // that is, the user was at the bottom.
                            boolean scroll = fv == (absListView.getCount() - 1);

                            refreshList();
                            updateCommentsButton();

                            int total = currentGroup.puzzles.size();
                            if (total > oldCount) {
                                if (scroll && (!isFolderMode() || !isInfoScreen())) {
                                    // 50 dp in pixels: at density 2.0 this scrolls 100 px over 250
                                    // ms.
                                    absListView.smoothScrollBy((int) (50 * density), 250);
                                }
                            }
                        }
                    }
                } else if ((code == 1401) || (code == 1410)) {
                    // 1401 and 1410 are not errors here. Refresh flags left by an earlier success
                    // are consumed, a redraw happens only in mode 24 or 7, and the catalog is
                    // still saved below.
                    if (isFolderMode()) {
                        boolean redraw = false;
                        if (needsRefresh) {
                            needsRefresh = false;
                            redraw = currentMode == 24;
                        }

                        if (needsRedraw) {
                            needsRedraw = false;
                            redraw = (redraw | (currentMode == 7));
                        }

                        if (redraw) {
                            adapter.notifyDataSetChanged();
                        }
                        updateCommentsButton();
                    }
                } else if (showDialogOnError || (code == 1301)) {
                    if (!ApiClient.isSilentError(code) && isActive()) {
                        Spannable msg = ApiClient.toLinkSpannable(ApiClient.getErrorText(MapsActivity.this, code, err));
                        UDialog.createMessageDialog(MapsActivity.this, msg).setTitleMovementMethod(
                                LinkMovementMethod.getInstance());
                        errorShown = true;
                    }
                }

                // The catalog is saved on success and on 1401/1410 alike.
                if ((code == 0) ||
                        (code == 1401) ||
                        (code == 1410)) {
                    UApp.instance.catalogManager.save(MapsActivity.this, true);
                }

                // Releases the guard shared with fetchDeletedList; until then neither fetch can
                // start.
                activeCache = null;
            }
        });
    }

    private void fetchDeletedList(final boolean userDelete) {
        if (!UApp.canViewDeleted()) {
            return;
        }

        // One list request at a time, whichever kind, because both share activeCache.
        if (activeCache != null) {
            return;
        }

        showSpinner();

        final ArrayList<ApiClient.RequestParam> pl = new ArrayList<>();
        RequestHelper.addAuthParams(pl, false);
        if (userDelete) {
            pl.add(new ApiClient.RequestParam("users", "1"));
        }

        activeCache = ApiClient.send(UApp.urlGetDeletedList, pl, null, null, false, new ApiClient.BaseCallback() {
            @Override
            public void onComplete(ApiClient pr, int code, byte[] rd, String err) {
                if (pr != activeCache) {
                    return;
                }

                Logger.log("get_del_list, result: " + code + " " + err);

                if (code == 0) {
                    code = parseDeletedList(rd);
                }

                hideSpinner();

                if (code == 0) {
                    if (!busy2) {
                        refreshList();
                    }
                } else if (!ApiClient.isSilentError(code) && isActive()) {
                    Spannable msg = ApiClient.toLinkSpannable(ApiClient.getErrorText(MapsActivity.this, code, err));
                    UDialog.createMessageDialog(MapsActivity.this, msg)
                            .setTitleMovementMethod(LinkMovementMethod.getInstance());
                }

                activeCache = null;
            }
        });
    }

    /**
     * Format: int count, then per entry an int id, a byte that is 1 for colored, two unsigned size
     * bytes, and three strings. The old list is cleared first, so a truncated reply returns 1300
     * and keeps only the entries read before it ended.
     */
    private int parseDeletedList(byte[] rd) {
        favoriteItems.clear();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rd));

        try {
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                AnswerReward.DeletedEntry entry = new AnswerReward.DeletedEntry();

                entry.id = dis.readInt();
                entry.setColored((dis.readByte() & 0x000000FF) == 1);
                // Masking reads the bytes as unsigned, so 0xC8 gives 200 rather than -56.
                entry.setSize(dis.readByte() & 0x000000FF, dis.readByte() & 0x000000FF);
                entry.setName(Util.readString(dis));
                entry.setEngName(Util.readString(dis));
                entry.setAuthor(Util.readString(dis));

                favoriteItems.add(entry);
            }
        } catch (IOException ignore) {
            Logger.log("failed");
            return 1300;
        }

        return 0;
    }

    private static byte[] readRecord(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        // A negative length, or one past the bytes left, throws instead of allocating. For a
        // byte-array stream, available() is exactly the remaining count.
        if (len < 0 || len > dis.available()) {
            throw new IOException("invalid record length: " + len);
        }
        byte[] record = new byte[len];
        dis.readFully(record);
        return record;
    }

    public static abstract class ResultCallback {
        public abstract void onResult(Object context, boolean succeeded, ArrayList<Integer> marks);
    }

    /**
     * Returns false and leaves the queue unchanged when the entry is already queued.
     */
    private boolean queueEntry(AnswerReward.PuzzleEntry entry) {
        if (mapList.contains(entry)) {
            return false;
        }
        mapList.add(entry);
        return true;
    }

    private void queueDownload(AnswerReward.PuzzleEntry entry, boolean prioritize, View preview) {
        if (!isFolderMode()) {
            return;
        }

        if (busyFlag) {
            return;
        }

        if (prioritize) {
            int pos = mapList.indexOf(entry);
            if (pos != 0) {
                if (mapList.contains(entry)) {
                    mapList.remove(entry);
                }

                if (mapList.isEmpty()) {
                    mapList.add(entry);
                } else {
                    // Inserted at index 1, not 0: a pending single-id reply is parsed into
                    // whatever sits at index 0 when it arrives, so putting the new entry in front
                    // would send that reply to the wrong puzzle. add(1, ...) on an empty list
                    // would throw, hence the empty case.
                    mapList.add(1, entry);
                }
            }

            selectedMap = entry;

            if (dialog == null) {
                // The dialog appears only after 250 ms and only if the selection is still waiting,
                // so a fast reply shows no dialog.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog == null && selectedMap != null) {
                            dialog = UDialog.createProgressDialog(
                                    MapsActivity.this, R.string.downloading, true);

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Any dismissal clears the selection, so a later reply will
                                    // not open the map.
                                    selectedMap = null;
                                    MapsActivity.this.dialog = null;
                                }
                            });
                            dialog.show();
                        }
                    }
                }, 250);
            }
        } else if (!mapList.contains(entry)) {
            // A non-prioritized entry already in the queue changes nothing and sends nothing.
            mapList.add(entry);
        } else {
            return;
        }

        // Swaps the row's mini download button for the progress animation. Both views are found
        // among the children of the preview's ancestors.
        if (preview != null) {
            ViewParent vp = preview.getParent();
            if ((vp != null) && (vp instanceof ViewGroup)) {
                View aniprogr = ((ViewGroup) vp).findViewById(R.id.imgAniProgr);
                if (aniprogr != null) {
                    startProgressAnimation(this, aniprogr);

                    vp = aniprogr.getParent();
                    if ((vp != null) && (vp instanceof ViewGroup)) {
                        View ibt = ((ViewGroup) vp).findViewById(R.id.imgDwlMini);
                        if (ibt != null) {
                            ibt.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

        sendQueuedDownloads();
    }

    private void sendQueuedDownloads() {
        if (pendingCache != null) {
            return;
        }

        if (mapList.isEmpty()) {
            return;
        }

        final boolean multiple = mapList.size() > 1;
        final ArrayList<ApiClient.RequestParam> pl = new ArrayList<>();

        // At most 25 ids per request; the rest stay queued for later rounds.
        for (int i = 0; (i < mapList.size()) && (i < 25); i++) {
            AnswerReward.PuzzleEntry entry = mapList.get(i);

            // Only the first entry decides whether the request asks for deleted puzzles.
            if (i == 0 && entry instanceof AnswerReward.DeletedEntry) {
                pl.add(new ApiClient.RequestParam("deleted", "1"));
            }

            // Batched requests name ids id0, id1, and so on. A lone entry uses plain id, which
            // also selects the single-record reply format.
            pl.add(new ApiClient.RequestParam(multiple ? ("id" + i) : "id",
                    entry.getIdString()));
        }

        pendingCache = ApiClient.send(UApp.urlGetPuzzle, pl, null, null, false,
                new FlaggedCallback(multiple) {
                    @Override
                    public void onComplete(ApiClient pr, int code, byte[] rd, String err) {
                        AnswerReward.PuzzleEntry sptr = null;

                        // A reply to a superseded request, or one arriving after the queue was
                        // emptied, drops the whole queue, the selection and any waiting dialog.
                        if ((pr != pendingCache) || mapList.isEmpty()) {
                            Logger.log("discard");
                            mapList.clear();
                            selectedMap = null;
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            pendingCache = null;
                            return;
                        }

                        Logger.log("get_puzle, result: " + code + " " + err);

                        if (code == 0) {
                            // Parsed by the format chosen at send time, not by the current queue
                            // size, which may have grown since.
                            if (batched) {
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rd));

                                try {
                                    int id;

                                    // Batched reply: repeated id plus length-prefixed record,
                                    // ended by an id of 0. Each matched entry leaves the queue,
                                    // and entries missing from the reply stay for the next round.
                                    while ((id = dis.readInt()) != 0) {
                                        AnswerReward.PuzzleEntry item = null;
                                        for (int i = 0; i < mapList.size(); i++) {
                                            if (mapList.get(i).id == id) {
                                                item = mapList.get(i);
                                                break;
                                            }
                                        }

                                        if (item == null) {
                                            continue;
                                        }

                                        mapList.remove(item);

                                        byte[] record;
                                        record = readRecord(dis);

                                        code = AnswerReward.parsePuzzle(item, record);
                                        if (code == 0) {
                                            if (selectedMap != null) {
                                                if (selectedMap == item) {
                                                    sptr = selectedMap;
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                } catch (IOException ignore) {
                                    code = 1300;
                                }
                            } else {
                                // A single-id reply is one whole puzzle for the head of the queue,
                                // which is why prioritized entries never displace index 0.
                                AnswerReward.PuzzleEntry entry = mapList.get(0);
                                mapList.remove(0);
                                code = AnswerReward.parsePuzzle(entry, rd);
                                if (code == 0) {
                                    if (selectedMap != null) {
                                        if (selectedMap == entry) {
                                            sptr = selectedMap;
                                        }
                                    }
                                }
                            }
                        }

                        // Cleared before the chained send below, which returns early while a
                        // request is pending.
                        pendingCache = null;

                        if (code == 0) {
                            if (isActive()) {
                                // The map opens only when the selected entry was parsed in this
                                // reply. A dismissed dialog has already cleared selectedMap, so a
                                // late reply only refreshes the rows.
                                if ((selectedMap != null) && (selectedMap == sptr)) {
                                    selectedMap = null;
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }

                                    adapter.notifyDataSetChanged();
                                    openMap(sptr, false);
                                } else if (isFolderMode()) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            }

                            Logger.log("dispatch: " + mapList.size());
                            sendQueuedDownloads();
                        } else {
                            if (!ApiClient.isSilentError(code) && isActive()) {
                                Spannable msg = ApiClient.toLinkSpannable(ApiClient.getErrorText(MapsActivity.this, code, err));
                                UDialog.createMessageDialog(MapsActivity.this, msg)
                                        .setTitleMovementMethod(LinkMovementMethod.getInstance());
                            }

                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }

                            // Any failure drops every queued entry, not just those in this
                            // request.
                            mapList.clear();
                            selectedMap = null;

                            if (isActive() && isFolderMode()) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
    }

    /**
     * Carries the batched flag fixed at send time into the reply handler.
     */
    private static class FlaggedCallback extends ApiClient.BaseCallback {
        boolean batched;

        FlaggedCallback(boolean batched) {
            this.batched = batched;
        }
    }

    private void startBulkDownload() {
        if (UApp.instance.catalogManager.getCatalog().puzzles.size() == 0) {
            return;
        }

        dialog = UDialog.createProgressDialog(this, R.string.downloading, true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing sets the cursor to -1, which stops the batch chain at its next step.
                // A reply already in flight is still parsed.
                downloadCursor = -1;
                MapsActivity.this.dialog = null;
            }
        });
        dialog.show();
        downloadCursor = 0;
        downloadNextBatch();
    }

    private void downloadNextBatch() {
        if (downloadCursor < 0) {
            return;
        }

        final AnswerReward.Catalog catalog = UApp.instance.catalogManager.getCatalog();
        int count = 0;
        ArrayList<ApiClient.RequestParam> pl = new ArrayList<>();

        // Loaded entries are skipped, so only missing puzzles are requested.
        while ((downloadCursor >= 0) && (downloadCursor < catalog.puzzles.size())) {
            AnswerReward.PuzzleEntry entry = (AnswerReward.PuzzleEntry) catalog.puzzles.get(downloadCursor);
            if (entry.isLoaded()) {
                downloadCursor++;
            } else {
                pl.add(new ApiClient.RequestParam("id" + count, entry.getIdString()));
                count++;

                // Stops before advancing, so the cursor still points at the 25th requested entry
                // and the next pass checks it again.
                if (count >= 25) {
                    break;
                }

                downloadCursor++;
            }
        }

        // requests a full batch of 25 ids as well as the smaller last one
        if (count > 0) {
            pendingCache = ApiClient.send(UApp.urlGetPuzzle, pl, null, null, false,
                    new ApiClient.BaseCallback() {
                        @Override
                        public void onComplete(ApiClient pr, int code, byte[] rd, String err) {
                            pendingCache = null;

                            // 1103 does not end the run: the reply is ignored and the chain
                            // continues from the current cursor.
                            if (code == 1103) {
                                downloadNextBatch();
                                return;
                            }

                            if (code == 0) {
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rd));
                                try {
                                    int id = 0;

                                    while ((id = dis.readInt()) != 0) {
                                        AnswerReward.PuzzleEntry item =
                                                UApp.instance.catalogManager.getCatalog().puzzlesById.get(id);
                                        if (item == null) {
                                            continue;
                                        }

                                        byte[] record;
                                        record = readRecord(dis);

                                        code = AnswerReward.parsePuzzle(item, record);
                                        if (code != 0) {
                                            break;
                                        }
                                    }
                                } catch (IOException ignore) {
                                    code = 1300;
                                }
                            }

                            if (code == 0) {
                                if (dialog != null) {
                                    // Progress is the cursor over the catalog size, for example
                                    // 50/120.
                                    String msg = getString(R.string.downloading) + "\n"
                                            + downloadCursor + "/"
                                            + UApp.instance.catalogManager.getCatalog().puzzles.size();
                                    UDialog.setProgressMessage(dialog, msg);
                                }
                                downloadNextBatch();
                            } else {
                                downloadCursor = -1;
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }

                                if (!ApiClient.isSilentError(code) && isActive()) {
                                    Spannable text = ApiClient.toLinkSpannable(
                                            ApiClient.getErrorText(MapsActivity.this, code, err));
                                    UDialog.createMessageDialog(MapsActivity.this, text)
                                            .setTitleMovementMethod(LinkMovementMethod.getInstance());
                                }
                            }
                        }
                    });

            return;
        }

        // No ids left means the run is over, so the dialog closes and the rows redraw.
        downloadCursor = -1;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        adapter.notifyDataSetChanged();
    }

    private void openEditor() {
        if (!canEdit() || !isActive() || busyFlag) {
            return;
        }

        ImageLoader.showNewPuzzleDialog(this, null, null, new ImageLoader.CreateCallback() {
            @Override
            public void onCreated(int grid_type, int w, int h, String name, String author, int[] bmp) {
                // Set before the editor starts. While it is set, list fetches and queued downloads
                // are refused.
                busyFlag = true;

                Intent intent = new Intent(MapsActivity.this, GameActivity.class);
                intent.putExtra("com.mimeno.jcross.edit_mode", true);
                intent.putExtra("com.mimeno.jcross.edit_type", grid_type);
                intent.putExtra("com.mimeno.jcross.edit_w", w);
                intent.putExtra("com.mimeno.jcross.edit_h", h);
                intent.putExtra("com.mimeno.jcross.edit_name", name);
                intent.putExtra("com.mimeno.jcross.edit_engname", author);

                if (bmp != null) {
                    intent.putExtra("com.mimeno.jcross.edit_import_bmp", bmp);
                }

                MapsActivity.this.startActivity(intent);
            }
        });
    }

    static class ItemViewHolder {
        TextView nameText;
        PixelImageView thumbnail;
        PixelImageView preview;
        ImageView statusIcon;
        ImageView lockIcon;
        TextView sizeText;
        TextView authorText;
        TextView subtitleText;
        View actionHolder;
        ProgrBar progressBar;
        RatingBar qualityBar;
        RatingBar difficultyBar;
        RatingBar ratingBar;
        View leftPanel;
        View rightPanel;
        View header;
        View footer;
        View divider;
        View badgeView;
        ImageView statusIcon2;
        View badgeRow;
        TextView sizeText2;
        TextView titleText;

        int position;
        int colorIndex;
        ImageView thumbImage;
        ImageView previewImage;
        View container;
        View topBar;
        View bottomBar;
        View actionRow;
        View ratingDivider;
        LinearLayout ratingLayout;
        View rowDivider;
        LinearLayout infoLayout;
        View badgeView2;
        /**
         * Volatile, so a write on one thread is seen by reads on another.
         */
        volatile AnswerReward.Puzzle boundItem;
        volatile boolean busy;
        boolean selected;
        boolean expanded;
        ImageView arrowIcon;
        View menuButton;
    }

    private static class IndexComparator extends BaseItemComparator {
        int fieldIndex;

        IndexComparator(int idx) {
            super();
            this.fieldIndex = idx;
        }

        @Override
        public int compareItems(AnswerReward.Puzzle a, AnswerReward.Puzzle b) {
            // direction flips the order; equal values give 0.
            return (a.getValue(fieldIndex) - b.getValue(fieldIndex)) * this.direction;
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareItems((AnswerReward.Puzzle) item1, (AnswerReward.Puzzle) item2);
        }
    }

    private static class ScoreComparator extends BaseItemComparator {
        @Override
        public int compareItems(AnswerReward.Puzzle a, AnswerReward.Puzzle b) {
            float fa = a.getSortScore();
            float fb = b.getSortScore();
            // The higher score sorts first when direction is positive. Equal scores fall back to
            // compareWithDirection.
            return (fa == fb) ? compareWithDirection(a, b, this.direction)
                    : ((fa < fb) ? this.direction : -this.direction);
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareItems((AnswerReward.Puzzle) item1, (AnswerReward.Puzzle) item2);
        }
    }

    private static class RatingComparator2 extends BaseItemComparator {
        @Override
        public int compareItems(AnswerReward.Puzzle a, AnswerReward.Puzzle b) {
            float fa = a.getRating();
            float fb = b.getRating();
            // The higher rating sorts first when direction is positive. Equal ratings fall back to
            // compareWithDirection.
            return (fa == fb) ? compareWithDirection(a, b, this.direction)
                    : ((fa < fb) ? this.direction : -this.direction);
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareItems((AnswerReward.Puzzle) item1, (AnswerReward.Puzzle) item2);
        }
    }

    private static class CountComparator implements Comparator {
        @Override
        public int compare(Object item1, Object item2) {
            return compareScores((NamedValue) item1, (NamedValue) item2);
        }

        public int compareScores(NamedValue a, NamedValue b) {
            // Larger weight first; equal weights compare as 0.
            return (a.weight == b.weight) ? 0 : ((a.weight < b.weight) ? 1 : -1);
        }
    }

    private static class NamedValue {
        String label;
        double weight;

        NamedValue(String label) {
            this.label = label;
        }
    }

    private static class CapitalizeFilter implements android.text.InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Acts only when the field would otherwise be empty, that is, on a fresh field or when
            // all text is replaced. Returning null keeps the input as typed.
            if ((dest.length() - (dend - dstart)) != 0) {
                return null;
            }

            // Chunks under 3 characters, such as single typed keys, pass through unchanged.
            // Pasting "apple" into an empty field gives "Apple".
            if ((end - start) < 3) {
                return null;
            }

            char ch = source.charAt(start);
            if (Character.isUpperCase(ch)) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(Character.toUpperCase(ch));
            for (int i = start + 1; i < end; i++) {
                sb.append(source.charAt(i));
            }

            // Spans from the source are copied so that styled input keeps its styling.
            if (source instanceof Spanned) {
                SpannableString ss = new SpannableString(sb);
                TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, ss, 0);
                return ss;
            } else {
                return sb;
            }
        }
    }

    interface DataCallback {
        void onData(byte[] data);
    }
}
