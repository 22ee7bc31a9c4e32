/*
 * Builds the avatar options dialog for a puzzle: an avatar preview drawn from the current flags,
 * five toggle views that share one FlagToggleListener, and Cancel and OK buttons. The
 * AtomicInteger selected is state shared by the toggles and ApplyOptionsClickListener. The toggles
 * rewrite it and redraw the preview, and OK sends whatever value it holds.
 */
package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

class ShowOptionsDialogListener implements View.OnClickListener {
	final MapRegistry.AvatarMap puzzle;
	final Dialog dialog;
	/**
	 * These are the flags present when the dialog opens; FlagToggleListener keeps every bit of
	 * them outside 0x1F000000.
	 */
	final int currentFlags;
	final MA listActivity;

	ShowOptionsDialogListener(MA listActivity, Dialog dialog, int flags, MapRegistry.AvatarMap puzzle) {
		this.listActivity = listActivity;
		this.dialog = dialog;
		this.currentFlags = flags;
		this.puzzle = puzzle;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();

		// Stops before inflating anything if the activity has been closed, so no dialog is built
		// for it.
		if(!listActivity.isAlive()) return;

        LayoutInflater inflater = (LayoutInflater) listActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.avatar_dialog, null);

		BaseAdActivity.enableSoundFxReqByPref(content);

		AvaView avatar = (AvaView) content.findViewById(R.id.avatar);

		avatar.setRetainBitmap();
        avatar.setAvatarId(listActivity, currentFlags, null);

		// It starts at currentFlags, so pressing OK without touching a toggle sends the existing
		// flags unchanged.
		AtomicInteger selected = new AtomicInteger(currentFlags);

		View flagView1 = content.findViewById(R.id.avatar_flag1);
		View flagView2 = content.findViewById(R.id.avatar_flag2);
		View flagView3 = content.findViewById(R.id.avatar_flag3);
		View flagView4 = content.findViewById(R.id.avatar_flag4);
		View flagView5 = content.findViewById(R.id.avatar_flag5);

		// A single listener can serve all five toggles because every click recomputes the flags
		// from the state of all of them.
		View.OnClickListener listener = new FlagToggleListener(this, flagView1, flagView2, flagView3, flagView4, flagView5, selected, avatar);

		flagView1.setOnClickListener(listener);
		flagView2.setOnClickListener(listener);
		flagView3.setOnClickListener(listener);
		flagView4.setOnClickListener(listener);
		flagView5.setOnClickListener(listener);

		DialogUtil b = new DialogUtil(listActivity);
		b.addContentView(content, 0, false);
		b.addButtonRes(R.string.cancel, null);
		b.addButtonRes(R.string.ok, new ApplyOptionsClickListener(this, selected));
		b.show(true);
	}
}
