package unnamed;

import android.view.View;
import android.widget.EditText;

import com.mimeno.jcross.R;

/**
 * Screens of the sign-in dialog: kind 0 switches to the password reset request (no password,
 * no register link), kind 19 brings the dialog in line with the current screen (which fields
 * show, the password hint).
 */
public final class RegisterRunnable implements Runnable {
    public final View okButton;
    public final PublishState state;
    public final View root;
    public final EditText passwordEdit;
    public final Runnable onStateChange;
    public final int kind;
    private final CharSequence passwordHint;

    public RegisterRunnable(View okButton, PublishState state, View root, EditText passwordEdit, Runnable onStateChange, int kind) {
        this.okButton = okButton;
        this.state = state;
        this.root = root;
        this.passwordEdit = passwordEdit;
        this.onStateChange = onStateChange;
        this.kind = kind;
        this.passwordHint = passwordEdit.getHint();
    }

    @Override
    public void run() {
        if (kind == 0) {
            state.screenMode = 3;
            state.password = null;
            passwordEdit.setText("");
            if (onStateChange != null) {
                onStateChange.run();
            }
            return;
        }
        int mode = state.screenMode;
        // the password is needed to sign in, register and set a new one; a reset request sends the e-mail only
        root.findViewById(R.id.password).setVisibility(mode == 3 ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.chkShowPassword).setVisibility(mode == 3 ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.username).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.register).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.resetPassword).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        if (mode != 4) {
            passwordEdit.setHint(passwordHint);
        }
    }
}
