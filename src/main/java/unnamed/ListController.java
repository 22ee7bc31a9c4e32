package unnamed;

import com.mimeno.util.Util;

/** The list views the library shows its rows in: plain, drag-sort or grid. */
public interface ListController {
    void scrollToTop();

    void centerToPosition(int position, int offset);

    void getExactScrollPos(Util.Point out);

    void setExactScrollPos(Util.Point position);
}
