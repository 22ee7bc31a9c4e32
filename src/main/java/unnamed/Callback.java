package unnamed;

import com.mimeno.jcross.g.PageDungeon;

/**
 * A deferred call on a guild page, by kind. For the dungeon page: 0 and 5 refresh the page after
 * a hero was picked, 1 shows the legend, 2 is the once-a-second refresh of the resting and
 * autonomous-run texts, 4 follows a collapsed or expanded section.
 */
public class Callback implements Runnable {
    public final Object target;
    public final int kind;

    public Callback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        PageDungeon page = (PageDungeon) target;
        switch (kind) {
            case 0:
            case 5:
                page.refresh(true);
                break;
            case 1:
                PageDungeon.showLegend(page.activity);
                break;
            case 2:
                page.updateRestingText();
                page.updateAutoProgress();
                break;
            default:
                if (page.scrollView != null) {
                    page.scrollView.requestLayout();
                }
                break;
        }
    }
}
