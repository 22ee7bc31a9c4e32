/*
 * Click handler for the name tools: it trims the name field and, if anything is left, either opens
 * a translation page for it through an ACTION_VIEW intent or writes the formatted name into the
 * English field.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.mimeno.jcross.UApp;

/**
 * Name tools of the puzzle properties dialog: 0 translate the name (in the browser), 1 the
 * English name from the name's Latin letters.
 */
public final class NameToolClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;
    public final EditText nameEdit;
    public final EditText engNameEdit;

    public NameToolClickListener(Activity activity, int kind, EditText nameEdit) {
        this.activity = activity;
        this.kind = kind;
        this.nameEdit = nameEdit;
        this.engNameEdit = null;
    }

    /**
     * Builds the kind-1 tool, which writes to the English field and needs no activity.
     */
    public NameToolClickListener(int kind, EditText nameEdit, EditText engNameEdit, boolean unused) {
        this.activity = null;
        this.kind = kind;
        this.nameEdit = nameEdit;
        this.engNameEdit = engNameEdit;
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        if (name.length() == 0) {
            return;
        }
        if (kind == 0) {
            try {
                // The name is URI-encoded so spaces and other characters survive in the URL
                // fragment; any exception from starting the activity is caught and ignored.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://translate.google.com/#auto/en/" + Uri.encode(name))));
            } catch (Exception e) {
                // no browser
            }
        } else {
            engNameEdit.setText(TextFormatter.format(UApp.instance.config, name));
            // Puts the cursor after the new text.
            engNameEdit.setSelection(engNameEdit.getText().length());
        }
    }
}
