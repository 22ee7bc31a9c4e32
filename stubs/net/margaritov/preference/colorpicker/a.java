// Stand-in for the colour picker library's dialog (its short name; ColorPickerDialog extends it): the picker's views and callbacks.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

public class a extends Dialog implements ColorPickerView.OnColorChangedListener {
    /** Number of recent colours shown. */
    public static int r = 8;

    public Context a;
    public ColorPickerView b;
    public ColorPickerPanelView c;
    public ColorPickerPanelView d;
    public EditText e;
    public LinearLayout f;
    public LinearLayout g;
    public boolean i;
    public int j;
    public ColorPickerView.OnColorChangedListener l;
    public View m;
    public ArrayList<Integer> p;
    public View.OnClickListener q;

    public a(Context context, int theme) {
        super(context, theme);
        this.a = context;
    }

    /** The picker moved: the new-colour panel and the hex field follow. */
    @Override
    public void onColorChanged(int color) {
        d(color);
    }

    /** Shows a colour in the new-colour panel and, unless the hex field is being typed in, in the hex field. */
    public void d(int color) {
        if (d != null) d.setColor(color);
        if (i && e != null && j <= 0) {
            j++;
            e.setText(String.format(Locale.US, "%06X", color & 0xFFFFFF));
            e.setSelection(e.getText().length());
            j--;
        }
    }

    /** Adds a button with the given text under the picker. */
    public Button b(int textRes, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(textRes);
        button.setOnClickListener(listener);
        if (m instanceof ViewGroup) ((ViewGroup) m).addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }
}
