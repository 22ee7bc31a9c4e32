/*
 * Keeps a slider and a text label in step with the current page. In weekMode both use maxPages,
 * derived from the data count; otherwise the slider uses basePages and the label totalPages.
 * updateMaxPages must run after the count changes for refresh to see it, and refresh sets the
 * slider before rewriting the label.
 */
package unnamed;

import android.widget.TextView;

import com.mimeno.jcross.ToolbarItem;

public final class PageIndicator {
    public int basePages;
    public int currentPage;
    public ItemEntry dataSource;
    public CloudSyncActivity grid;
    public TextView label;
    public boolean noLimit;
    public SliderController pagerView;
    public Runnable pager;
    public int totalPages;
    public int maxPages;
    public ToolbarItem toolbarItem;
    public boolean weekMode;

    public final void updateMaxPages() {
        // Whole groups of 7 items, capped at 7 unless noLimit. Example: 50 items give 7; 60 items
        // give 8, cut to 7 unless noLimit; 6 items give 0.
        int i = this.dataSource.getCount() / 7;
        this.maxPages = i;
        if (this.noLimit || i <= 7) {
            return;
        }
        this.maxPages = 7;
    }

    public final void refresh() {
        SliderController sliderController;
        int i;
        int count;
        boolean z;
        if (this.weekMode) {
            sliderController = this.pagerView;
            i = this.currentPage;
            count = this.maxPages;
            z = count > 1;
        } else {
            sliderController = this.pagerView;
            i = this.currentPage;
            count = this.basePages;
            z = count > 1;
        }
        // The slider receives the page, the page count and whether more than one page exists, so a
        // single page disables paging.
        sliderController.setValue(i, count, z);
        updateLabel();
    }

    public final void updateLabel() {
        TextView textView;
        String string;
        if (this.weekMode) {
            textView = this.label;
            StringBuilder sb = new StringBuilder();
            // In weekMode mode the label counts items, not pages: index 2 of 3 shows "14 / 21".
            sb.append(String.valueOf(this.currentPage * 7));
            sb.append(" / ");
            sb.append(this.maxPages * 7);
            string = sb.toString();
        } else {
            textView = this.label;
            StringBuilder sb2 = new StringBuilder();
            // Otherwise the label shows the raw page index and totalPages.
            sb2.append(String.valueOf(this.currentPage));
            sb2.append(" / ");
            // Unlike the slider, plain mode labels with totalPages, not basePages.
            sb2.append(this.totalPages);
            string = sb2.toString();
        }
        textView.setText(string);
    }
}
