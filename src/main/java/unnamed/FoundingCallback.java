package unnamed;

import com.mimeno.jcross.g.PageOffice;

/** After a founding was collected in the office: its row is rebuilt. */
public final class FoundingCallback implements Runnable {
    public final PageOffice page;
    public final String tag;

    public FoundingCallback(PageOffice page, String tag) {
        this.page = page;
        this.tag = tag;
    }

    @Override
    public void run() {
        page.removeTaggedView(tag);
        page.refreshList(false);
    }
}
