package unnamed;

import android.widget.TextView;

import com.mimeno.jcross.ToolbarItem;

public final class PageIndicator {
    public int baseLen;
    public int currentPageIndex;
    public ItemEntry data;
    public CloudSyncActivity fg;
    public TextView label;
    public boolean noLimit;
    public SliderController pagerView;
    public Object pagerd1;
    public int pagesCount;
    public int pagesCountMax;
    public ToolbarItem tb;
    public boolean wflag;

    public final void normMax() {
        // Integer division: 20 items give 2 pages, 60 give 8, which is capped to 7 unless noLimit
        // is set.
        int i = this.data.getCount() / 7;
        this.pagesCountMax = i;
        if (this.noLimit || i <= 7) {
            return;
        }
        this.pagesCountMax = 7;
    }

    public final void refresh() {
        SliderController sliderController;
        int i;
        int count;
        boolean z;
        if (this.wflag) {
            sliderController = this.pagerView;
            i = this.currentPageIndex;
            count = this.pagesCountMax;
            // The slider is enabled only when there is more than one page.
            z = count > 1;
        } else {
            sliderController = this.pagerView;
            i = this.currentPageIndex;
            count = this.baseLen;
            z = count > 1;
        }
        sliderController.setValue(i, count, z);
        updLabel();
    }

    public final void updLabel() {
        TextView textView;
        String string;
        if (this.wflag) {
            textView = this.label;
            StringBuilder sb = new StringBuilder();
            // In wflag mode the label counts items, not pages: index 2 of 3 shows "14 / 21".
            sb.append(String.valueOf(this.currentPageIndex * 7));
            sb.append(" / ");
            sb.append(this.pagesCountMax * 7);
            string = sb.toString();
        } else {
            textView = this.label;
            StringBuilder sb2 = new StringBuilder();
            // Otherwise the label shows the raw page index and pagesCount.
            sb2.append(String.valueOf(this.currentPageIndex));
            sb2.append(" / ");
            sb2.append(this.pagesCount);
            string = sb2.toString();
        }
        textView.setText(string);
    }
}
