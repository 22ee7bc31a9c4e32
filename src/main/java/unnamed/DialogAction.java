package unnamed;

import android.view.View;

import com.mimeno.jcross.AvatarHelper;

/**
 * The action of a confirm dialog's button (kind): 1 removes the account's avatar (LongClickHandler's confirm on the
 * account dialog; the answer is ResponseHandler 4, which hides the avatar).
 */
public final class DialogAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) {
            AvatarHelper.changeAvatar(0, new ResponseHandler(4, target));
        }
    }
}
