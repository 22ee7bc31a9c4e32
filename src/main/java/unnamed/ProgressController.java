package unnamed;

import android.content.Context;
import android.widget.TextView;

/**
 * An app-bar entry that shows a title and may go to the overflow menu: its icon, its text (or
 * text resource), whether it is shown, and whether its icon is drawn smaller.
 */
public class ProgressController extends TextView {
    public String title;
    public int iconRes;
    public CharSequence text;
    public int textRes;
    public boolean visible = true;
    public boolean shrinkIcon;

    public ProgressController(Context context) {
        super(context);
    }

    /** Takes the title into the view. */
    public void updateState() {
        if (title != null) {
            setText(title);
        }
    }

    public void updateViews() {
        setVisibility(visible ? VISIBLE : GONE);
    }
}
