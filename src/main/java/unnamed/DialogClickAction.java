/*
 * Click listener for a comment option in a custom dialog; every click first dismisses the dialog.
 * Action 0 reopens the list filtered by "=" plus the option's id, and any other action opens the
 * author dialog for that id.
 */
package unnamed;

import android.view.View;

public final class DialogClickAction implements View.OnClickListener {
    public final int action;
    public final CustomDialog dialog;
    public final CommentsPanel request;
    public final CommentOption option;

    public DialogClickAction(final CustomDialog dialog, final CommentsPanel request, final CommentOption option, final int action) {
        this.action = action;
        this.dialog = dialog;
        this.request = request;
        this.option = option;
    }

    @Override
    public final void onClick(final View v) {
        switch (action) {
            case 0:
                dialog.dismiss();
                // The selected item and the panel's dialog are passed only when the panel is
                // expanded; otherwise null goes in their place.
                MarkupRenderer.showList(request.dataSource, request.expanded ? request.selectedItem : null, true, true, null, null, request.listPosition, request.listener, request.helper, null, null, "=" + option.id, request.expanded ? request.dialog : null);
                // A collapsed panel is finished after the list is shown, while an expanded one
                // stays open.
                if (!request.expanded) MarkupRenderer.finishPanel(request);
                break;
            default:
                dialog.dismiss();
                TraceHelper.showAuthorDialog(request.dataSource, false, option.id, new MultiRoleAdapter(9, this), request.listener, null, null);
                break;
        }
    }
}
