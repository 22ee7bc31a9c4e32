package unnamed;

import android.app.Dialog;
import android.content.Context;

import com.mimeno.jcross.R;

/** A dialog over the whole screen (the puzzle preview). */
public class FullscreenDialog extends Dialog {
    public FullscreenDialog(Context context) {
        this(context, R.style.FullDlgThemeBlack);
    }

    public FullscreenDialog(Context context, int theme) {
        super(context, theme);
    }
}
