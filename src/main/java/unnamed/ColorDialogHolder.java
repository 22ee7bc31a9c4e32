package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The author dialog's top list as ActionClickListener 0/1 use it: the dialog, the setting row that takes a picked
 * puzzle's id, the mode buttons (all, black-and-white, colour), the texts and the list's adapter.
 */
public final class ColorDialogHolder {
    public Dialog dialog;
    public SeekBarItem listener;
    public Context context;
    public String text;
    public View defaultView, bwView, colorView;
    public boolean summaryFixed;
    public TextView summaryView, descriptionView;
    public AuthorAdapter adapter;
}
