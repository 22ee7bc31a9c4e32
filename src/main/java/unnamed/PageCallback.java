package unnamed;

/** A posted refresh of a guild page (SwitchRunnable 11): it refreshes unless the page was closed. */
public final class PageCallback {
    public final BasePage page;

    public PageCallback(BasePage page) {
        this.page = page;
    }
}
