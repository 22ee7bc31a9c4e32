package com.mimeno.jcross;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

class FlagToggleListener implements View.OnClickListener {
	final ShowOptionsDialogListener parent;
	final View flagView1;
	final View flagView2;
	final View flagView3;
	final View flagView4;
	final View flagView5;
	final AtomicInteger selected;
	final AvaView avatar;

	FlagToggleListener(ShowOptionsDialogListener parent, View flagView1, View flagView2, View flagView3, View flagView4, View flagView5, AtomicInteger selected, AvaView avatar) {
		this.parent = parent;
		this.flagView1 = flagView1;
		this.flagView2 = flagView2;
		this.flagView3 = flagView3;
		this.flagView4 = flagView4;
		this.flagView5 = flagView5;
		this.selected = selected;
		this.avatar = avatar;
	}

	@Override
	public void onClick(View v) {
		// The clicked view is toggled first, so the scan below sees its new state.
		v.setSelected(!v.isSelected());

		// Each selected toggle sets one bit of the avatar flags
		int flags = 0;

		if(flagView1.isSelected()) {
			flags |= 0x1000000;
		}

		if(flagView2.isSelected()) {
			flags |= 0x2000000;
		}

		if(flagView3.isSelected()) {
			flags |= 0x4000000;
		}

		if(flagView4.isSelected()) {
			flags |= 0x8000000;
		}

		if(flagView5.isSelected()) {
			flags |= 0x10000000;
		}

		// Bits present when the dialog opened that no toggle controls are kept; the
		// toggle bits follow the toggles alone.
		flags |= parent.currentFlags & ~0x1F000000;

		// This value is what the OK button later submits.
		selected.set(flags);

		avatar.setAvatarId(parent.listActivity, flags, null);
	}
}
