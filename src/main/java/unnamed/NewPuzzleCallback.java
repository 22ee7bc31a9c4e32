/*
 * Receives the new-puzzle dialog's choices through applySettings and launches the GA activity in
 * edit mode, with each choice packed into a named intent extra; it flags the MA activity as
 * creating a puzzle before the launch.
 */
package unnamed;

import android.content.Intent;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.MA;

/** Starts the editor on a new puzzle with the properties chosen in the new-puzzle dialog. */
public final class NewPuzzleCallback implements SettingsListener {
    public final int kind;
    public final MA activity;

    public NewPuzzleCallback(int kind, MA activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void applySettings(int colorMode, int width, int height, String name, String altName, boolean twoLine, int[] pixels) {
        MA activity = this.activity;
        // While the editor starts, a second new-puzzle dialog is refused.
        activity.creatingPuzzle = true;
        Intent intent = new Intent(activity, GA.class);
        intent.putExtra("com.mimeno.jcross.edit_mode", true);
        intent.putExtra("com.mimeno.jcross.edit_type", colorMode);
        intent.putExtra("com.mimeno.jcross.edit_w", width);
        intent.putExtra("com.mimeno.jcross.edit_h", height);
        intent.putExtra("com.mimeno.jcross.edit_name", name);
        intent.putExtra("com.mimeno.jcross.edit_engname", altName);
        // twoLine goes out under the English second-name key.
        intent.putExtra("com.mimeno.jcross.edit_engsecondname", twoLine);
        // The bitmap import extra is added only when the dialog supplied pixels, so the editor
        // receives it only for an imported picture.
        if (pixels != null) {
            intent.putExtra("com.mimeno.jcross.edit_import_bmp", pixels);
        }
        activity.startActivity(intent);
    }
}
