package unnamed;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.jcross.g.PageDungeon;
import com.mimeno.jcross.g.Pages;
import com.mimeno.views.NumberPickerSpinner;

/**
 * One click listener whose action is picked by kind. owner and extra hold a different type for
 * each kind, and a wrong type throws ClassCastException on click.
 */
public final class ClickHandler3 implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    /**
     * Takes owner before extra; the other constructor takes them in the opposite order.
     */
    public ClickHandler3(int i, Object obj, Object obj2, boolean z) {
        this.kind = i;
        this.owner = obj;
        this.extra = obj2;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                TextActions.apply((Activity) extra, ((EditText) owner).getText().toString(), true);
                break;
            case 1:
                final EditText editText = (EditText) extra;
                // Blank text after trimming leaves the target field unchanged. Otherwise the
                // cursor moves to the end of the new text.
                String trim = ((EditText) owner).getText().toString().trim();
                if (!StringChecks.isEmpty(trim)) {
                    editText.setText(TextFormatter.format(UApp.instance.config, trim));
                    editText.setSelection(editText.getText().length());
                    break;
                }
                break;
            case 2:
                ((Dialog) extra).dismiss();
                ((NumberPickerSpinner) owner).setValue(((Integer) view.getTag()).intValue() + ((NumberPickerSpinner) owner).minValue);
                break;
            case 3:
                final Object tag = view.getTag();
                if (tag instanceof Item2) {
                    GuildScreen.showItemTip(((PageDungeon) owner).activity, null, view, (View) extra, true, (Item2) tag, false, false, false, 2);
                }
                break;
            case 6:
                CustomDialog customDialog = new CustomDialog(((PrefsActionTask) owner).activity);
                customDialog.setTitle((String) extra);
                // The Yes listener receives this handler so it can reach owner and extra. Codes 21
                // and 22 select different actions.
                customDialog.addButton(((PrefsActionTask) owner).activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(21, this));
                customDialog.addButtonRes(R.string.No, null);
                customDialog.show(true);
                break;
            case 7:
                CustomDialog customDialog2 = new CustomDialog(((PrefsActionTask) owner).activity);
                customDialog2.setTitle((String) extra);
                customDialog2.addButton(((PrefsActionTask) owner).activity.getString(R.string.Yes), R.drawable.ic_delete, true, new ActionClickListener6(22, this));
                customDialog2.addButtonRes(R.string.No, null);
                customDialog2.show(true);
                break;
            case 8:
                LoginForm loginForm = (LoginForm) owner;
                ProfileState profileState = (ProfileState) loginForm.state;
                // Visibility 8 is View.GONE and 0 is View.VISIBLE. The form switches to entering a
                // reset code and a new password.
                profileState.mode = 4;
                profileState.resetRequested = true;
                ((View) this.extra).setVisibility(8);
                ((EditText) loginForm.input).setHint(R.string.newPassword);
                ((View) loginForm.root).findViewById(R.id.loginBlock).setVisibility(8);
                ((View) loginForm.root).findViewById(R.id.txtResetCodeSent).setVisibility(8);
                ((View) loginForm.root).findViewById(R.id.resetCodeBlock).setVisibility(0);
                ((View) loginForm.root).findViewById(R.id.nonEmailBlock).setVisibility(0);
                ((Button) loginForm.button).setText(R.string.Ok);
                ((DispatchRunnable) loginForm.callback).run();
                break;
            // Mode 3 is set before run so that run acts on it.
            case 9:
                ((ProfileState) this.extra).mode = 3;
                ((LoginForm) this.owner).run();
                break;
            case 10:
                CustomDialog customDialog3 = new CustomDialog(((ProfileState) extra).activity);
                customDialog3.setTitle(UApp.formatText(((ProfileState) extra).activity.getString(R.string.share_logout), false));
                customDialog3.addButtonRes(R.string.Cancel, null);
                customDialog3.addButtonRes(R.string.Ok, new ActionClickListener6(26, this));
                customDialog3.show(true);
                break;
            case 11:
                final ProfileState profileState2 = (ProfileState) extra;
                final AccountPickerResultHandler previous = profileState2.accountPickerHandler;
                // When an activity is present, the previous result handler is removed first, so
                // only one handler receives the account choice.
                if (previous != null) {
                    final BaseActivity activity = profileState2.activity;
                    if (activity != null) {
                        activity.resultHandlers.remove(previous);
                        profileState2.accountPickerHandler = null;
                    }
                }
                final AccountPickerResultHandler handler = profileState2.accountPickerHandler = new AccountPickerResultHandler(this);
                profileState2.activity.resultHandlers.add(handler);
                // Offers only Google account types.
                profileState2.activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"}, null, null, null, null), 10070);
                break;
            case 12:
                ((PopupWindow) extra).dismiss();
                ((BaseActivity) owner).onPopupItemSelected(view.getId());
                break;
            default:
                ((ScrollView) owner).smoothScrollBy(0, (int) (250.0f * ((Activity) this.extra).getResources().getDisplayMetrics().density));
                break;
        }
    }

    public ClickHandler3(Object obj, int i, Object obj2) {
        this.kind = i;
        this.extra = obj;
        this.owner = obj2;
    }

    public final Object extra;
}
