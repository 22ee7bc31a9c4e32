/*
 * Puts UDialog behind the method names its older callers use: most instance methods pass straight
 * through to a UDialog method with a different name. The static helpers build a dialog and show it
 * at once; createFromResource and createSpanned both end in showMessage, which sets the message as
 * the title, adds an optional icon and one OK button, then shows the dialog. BottomDialog does the
 * same for unnamed.BottomDialog.
 */
package com.mimeno.jcross;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mimeno.views.LimitedLinearLayout;

/**
 * The dialog of UApp and the screens that came with it: UDialog under the names those callers
 * use.
 */
public class MessageDialog extends UDialog {
	public MessageDialog(Context context) {
		super(context);
	}

	public void setBackground(Drawable background) {
		contentView.setBackground(background);
	}

	/** width: 0 minimum, 2 extended, -1 wrap content, other values match parent */
	public void addContentView(View view, int width, boolean addScrollView) {
		// The width code goes on unchanged to setContentView, so this method and UDialog read the
		// same codes the same way.
		setContentView(view, width, addScrollView);
	}

	public void makeVertical(boolean vertical) {
		layoutButtonsVertically();
	}

	public View addButtonRes(int labelResId, View.OnClickListener l) {
		return addButton(labelResId, l);
	}

	public View addButtonView(CharSequence label, int imageResId, boolean closeOnClick, View.OnClickListener l) {
		return addButton(label, imageResId, closeOnClick, l);
	}

	public boolean isShowingOrUnshown() {
		return isShowingOrNeverShown();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	@Override
	public void setMinHeight(int height) {
		super.setMinHeight(height);
	}

	@Override
	public void setTitleMovementMethod(android.text.method.MovementMethod mm) {
		super.setTitleMovementMethod(mm);
	}

	// static helpers --------------------------------------------------------------------------
	/** A message with an OK button, shown at once. */
	public static MessageDialog createFromResource(Context context, int messageResId) {
		// The id is resolved against the given context, and the dialog is shown with no icon,
		// because 0 skips the icon branch in showMessage.
		return showMessage(context, context.getString(messageResId), 0);
	}

	public static MessageDialog showMessage(Context context, CharSequence message, int iconResId) {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitle(message);
		// 0 means no icon. Otherwise the icon goes into the first of the four drawable slots, and
		// the other three stay empty.
		if (iconResId != 0) {
			dialog.setTitleDrawables(iconResId, 0, 0, 0, true);
		}
		// A single OK button with no listener of its own; callers that need to react must add
		// their own buttons or listeners to the returned dialog.
		dialog.addButton(R.string.Ok, null);
		dialog.show(true);
		// The dialog is already showing when it is returned, so the caller's later changes apply
		// to a visible dialog.
		return dialog;
	}

	/** A message with markup ([b], icons ...) and an icon. */
	public static MessageDialog createSpanned(Context context, CharSequence message, int iconResId) {
		// applyMarkup works on this SpannableStringBuilder copy, so the caller's CharSequence is
		// never changed by the markup pass.
		SpannableStringBuilder text = new SpannableStringBuilder(message);
		applyMarkup(context, text);
		return showMessage(context, text, iconResId);
	}

	public static Dialog createLoadingDialogRes(Context context, int messageResId, boolean cancelable) {
		return createProgressDialog(context, messageResId, cancelable);
	}

	public static void styleDialog(Dialog dialog, boolean cancelable) {
		configureDialog(dialog, cancelable);
	}

	public static Dialog clearDimBehind(Dialog dialog) {
		// Only the dimming flag is removed from the window; the same dialog is returned so the
		// call can be chained.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dialog;
	}

	public static void limitDialogHeight(Activity activity, View layoutRoot) {
		// Any other kind of root is left without a height limit, and nothing reports this.
		if (layoutRoot instanceof LimitedLinearLayout) {
			limitHeight(activity, (LimitedLinearLayout) layoutRoot);
		}
	}

	/** The panel at the bottom of a screen's layout (the main version's unnamed.BottomDialog), with an optional progress indicator. */
	public static class BottomDialog extends unnamed.BottomDialog {
		public BottomDialog(RelativeLayout parent, CharSequence text) {
			super(parent, text);
		}

		public BottomDialog setIndicator(boolean visible) {
			// Only sets the showProgress field read by unnamed.BottomDialog; it returns this so
			// calls can be chained.
			showProgress = visible;
			return this;
		}

		public void addButtonRes(int labelResId, View.OnClickListener l) {
			addButtonFromResource(labelResId, l);
		}
	}
}
