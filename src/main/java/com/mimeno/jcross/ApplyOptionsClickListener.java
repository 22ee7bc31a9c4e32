/*
 * Applies the avatar flag choice when OK is pressed: it reads the value that the flag toggles last
 * left in the shared counter and passes it to changeAvatar, and ResultCallback2 handles the reply.
 */
package com.mimeno.jcross;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

class ApplyOptionsClickListener implements View.OnClickListener {
	final ShowOptionsDialogListener parent;
	final AtomicInteger selected;

	ApplyOptionsClickListener(ShowOptionsDialogListener parent, AtomicInteger selected) {
		this.parent = parent;
		this.selected = selected;
	}

	@Override
	public void onClick(View v) {
		EglConfigChooser.changeAvatar(selected.get(), new ResultCallback2(this));
	}
}
