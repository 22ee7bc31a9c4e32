/*
 * Holds a View and a Controller as two plain mutable fields.
 */
package unnamed;

import android.view.View;

public final class PopupViewState {
    public View view;
    public Controller controller;
}
