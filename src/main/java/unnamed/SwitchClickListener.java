package unnamed;

import android.view.View;

/**
 * The "register" link of the sign-in dialog: the dialog switches to the register screen.
 */
public final class SwitchClickListener implements View.OnClickListener {
    public final PublishState state;
    public final Runnable switchToRegister;
    public final CustomDialog dialog;
    public final int kind;

    public SwitchClickListener(PublishState state, Runnable switchToRegister, CustomDialog dialog, int kind) {
        this.state = state;
        this.switchToRegister = switchToRegister;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        state.screenMode = 2;
        switchToRegister.run();
    }
}
