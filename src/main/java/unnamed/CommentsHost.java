package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The screen part that shows a comments panel: its window, header views and container.
 */
public interface CommentsHost {
    boolean isReady();

    Window getWindow();

    void dismiss();

    View getCommentsMenuButton();

    ImageView getScrollButton();

    TextView getHeaderTextView();

    ViewGroup getContainer();

    void setContainer(ViewGroup container);
}
