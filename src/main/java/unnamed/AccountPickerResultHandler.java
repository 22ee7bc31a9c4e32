/*
 * Handles the result of an account chooser: for request code 10070 with an OK result (-1), an
 * account name containing '@' replaces the text of the EditText in holder.owner, and the handler
 * then removes itself from the activity's result listeners. Any other request code returns false,
 * leaving the result to other listeners.
 */
package unnamed;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

public final class AccountPickerResultHandler extends BaseFragment {
    public final ClickHandler3 pickerHolder;

    public AccountPickerResultHandler(ClickHandler3 holder) {
        this.pickerHolder = holder;
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ClickHandler3 holder = this.pickerHolder;
        TextView emailField = (EditText) holder.owner;
        if (requestCode == 10070) {
            if (resultCode == -1) {
                String accountName = data.getStringExtra("authAccount");
                // 64 is the code of '@'; a missing name, or one without '@', leaves the field
                // unchanged.
                if (accountName != null && accountName.indexOf(64) != -1) {
                    emailField.setText("");
                    emailField.append(accountName);
                }
            }
            // Runs for any result code of this request, so a cancelled pick also detaches the
            // listener.
            ProfileState state = (ProfileState) holder.extra;
            AccountPickerResultHandler handler = state.pendingHandler;
            if (handler != null) {
                BaseActivity activity = state.activity;
                if (activity != null) {
                    activity.activityResultListeners.remove(handler);
                    state.pendingHandler = null;
                }
            }
            return true;
        }
        return false;
    }
}
