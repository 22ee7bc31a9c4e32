/*
 * Fills the author dialog once the statistics request answers. onResponse stops the wait indicator
 * and hands the bytes to read, which writes the stats line, refills the shared pages list and
 * shows page 0. On success it makes the three tab buttons choose adapter pages 0 to 2. It then
 * sends one more request for the avatars of every distinct name, with the dialog's author first.
 * Any failure other than a cancel is shown in textStats instead of the lists.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The answer of the web API's author statistics to the author dialog: a tag, then with a byte 1 the
 * author's puzzles, votes, mean rating x100 and comments, then pages of best authors (all,
 * black-and-white, colour; a count byte, then name and score). The pages fill the dialog's list, the tab
 * buttons switch between them, and the avatars of the listed authors are asked for.
 */
public final class AuthorStatsCallback extends ResultCallback2 {
    public static final int TAG = 0x41555448;

    public final Dialog dialog;
    public final View imgWait, progrHolder, statsHolder;
    public final ArrayList pages;
    public final BaseActivity host;
    public final String author;
    public final boolean topOnly;
    public final TextView textStats;
    public final AuthorAdapter adapter;
    public final AuthorClickHandler clickHandler;
    public final TextView textBestAuthors;
    public final String bestAuthorsLabel;
    public final ListView listView;
    public final View btnTopAll, btnTopBW, btnTopColor, layout;

    public AuthorStatsCallback(Dialog dialog, View imgWait, View progrHolder, View statsHolder, ArrayList pages, BaseActivity host,
            String author, boolean topOnly, TextView textStats, AuthorAdapter adapter, AuthorClickHandler clickHandler,
            TextView textBestAuthors, String bestAuthorsLabel, ListView listView, View btnTopAll, View btnTopBW, View btnTopColor,
            View layout) {
        this.dialog = dialog;
        this.imgWait = imgWait;
        this.progrHolder = progrHolder;
        this.statsHolder = statsHolder;
        this.pages = pages;
        this.host = host;
        this.author = author;
        this.topOnly = topOnly;
        this.textStats = textStats;
        this.adapter = adapter;
        this.clickHandler = clickHandler;
        this.textBestAuthors = textBestAuthors;
        this.bestAuthorsLabel = bestAuthorsLabel;
        this.listView = listView;
        this.btnTopAll = btnTopAll;
        this.btnTopBW = btnTopBW;
        this.btnTopColor = btnTopColor;
        this.layout = layout;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        // Once the dialog is closed, a late answer is dropped, so the views of a dismissed dialog
        // are never touched.
        if (!dialog.isShowing()) {
            return;
        }
        imgWait.clearAnimation();
        progrHolder.setVisibility(View.GONE);
        // read can turn an OK transport status into its failure code, so the single check below
        // covers both network errors and a malformed answer.
        if (result == NetTask.STATUS_OK) {
            result = read(data);
        }
        if (result != NetTask.STATUS_OK) {
            // A cancel code leaves the stats text alone, so a stopped request shows no error
            // message.
            if (!NetTask.isCancelCode(result)) {
                textStats.setText(NetTask.formatError(host, text, result));
                textStats.setVisibility(View.VISIBLE);
            }
            return;
        }
        statsHolder.setVisibility(View.VISIBLE);
        textBestAuthors.setText(bestAuthorsLabel);
        listView.setAdapter(adapter);
        View[] tabs = {btnTopAll, btnTopBW, btnTopColor};
        for (int i = 0; i < tabs.length; i++) {
            // Each anonymous listener captures its own copy of the index, so tab i selects page i
            // in the order the pages arrived: all, black-and-white, colour.
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.select(page);
                }
            });
        }
        // the avatars of every listed author, and of the dialog's author
        ArrayList all = new ArrayList();
        // seen keeps each name once, so an author listed on several pages is asked for a single
        // time. The dialog's author is seeded first, so it is never repeated from the pages.
        ArrayList seen = new ArrayList();
        if (author != null) {
            all.add(new NamedCounter(author));
            seen.add(author);
        }
        for (Object p : pages) {
            for (Object o : (ArrayList) p) {
                if (!seen.contains(((NamedCounter) o).name)) {
                    seen.add(((NamedCounter) o).name);
                    all.add(o);
                }
            }
        }
        if (!all.isEmpty()) {
            // The names are joined with '~' and no leading separator: author "a" with listed "b"
            // and "c" gives "a~b~c".
            StringBuilder ids = new StringBuilder();
            for (Object o : all) {
                if (ids.length() > 0) {
                    ids.append('~');
                }
                ids.append(((NamedCounter) o).name);
            }
            ArrayList params = new ArrayList();
            MathUtil2.addParam("ids", ids.toString(), params);
            NetTask.start2(UApp.usersRequest, params, null, null, new TopAvatarsCallback(all, adapter) {
                @Override
                public void onResponse(NetTask task, int result, byte[] data, String text) {
                    // The base handling runs first. A missing entry in adapter.avatars, or no
                    // avatar view, leaves the dialog's own picture as it was.
                    super.onResponse(task, result, data, text);
                    Integer own = author == null ? null : (Integer) adapter.avatars.get(author);
                    if (own != null && adapter.avatar != null) {
                        adapter.avatar.setMapIdAndVisibility(host, own, SelectionActions.instance, View.GONE);
                    }
                }
            });
        }
    }

    /** Reads the answer into textStats and the pages; 0, or 1300 for a bad answer. */
    public final int read(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A wrong leading tag counts as a bad answer and gets the same code as a truncated
            // stream.
            if (in.readInt() != TAG) {
                return 1300;
            }
            if (in.readByte() == 1) {
                // The rating arrives as an integer times 100, so 437 is shown as 4.37. Locale.US
                // keeps the decimal point whatever the device locale is.
                int puzzles = in.readInt(), votes = in.readInt(), rating = in.readInt(), comments = in.readInt();
                textStats.setText(puzzles + " puzzles, " + votes + " votes, " + host.getString(R.string.rating)
                        + UApp.labelSeparator(true) + String.format(java.util.Locale.US, "%.2f", rating / 100.0) + ", "
                        + comments + " comments");
                textStats.setVisibility(View.VISIBLE);
            }
            // Masking with 0xff reads the count as 0 to 255. Without it, a byte 200 would become
            // -56 and no page would be read.
            int count = in.readByte() & 0xff;
            // If the stream ends partway, pages keeps the pages read so far, and the IOException
            // below returns the failure code.
            pages.clear();
            for (int p = 0; p < count; p++) {
                ArrayList list = new ArrayList();
                int n = in.readByte() & 0xff;
                for (int i = 0; i < n; i++) {
                    NamedCounter row = new NamedCounter(CommonUtils.readShortString(in));
                    row.count = in.readInt();
                    list.add(row);
                }
                pages.add(list);
            }
            // The first page, all authors, is shown by default.
            adapter.select(0);
            return NetTask.STATUS_OK;
        } catch (IOException e) {
            return 1300;
        }
    }
}
