package unnamed;

import com.mimeno.views.TypeWriteTextView;

/**
 * When the typed text of a dialog is out (kind 27), its button starts to shimmer.
 */
public final class ViewAction implements TypeWriteTextView.TypeWriteListener {
    public final int kind;
    public final Object view;

    public ViewAction(int kind, Object view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void onFinished() {
        ((Shimmerable) view).startShimmer();
    }
}
