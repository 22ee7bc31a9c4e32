package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.mimeno.jcross.MA;

/** The puzzle information dialog; it belongs to the library screen and its layout. */
public final class InfoDialog extends Dialog {
    public final MA activity;
    public final View layout;

    public InfoDialog(Context context, MA activity, View layout) {
        super(context);
        this.activity = activity;
        this.layout = layout;
    }
}
