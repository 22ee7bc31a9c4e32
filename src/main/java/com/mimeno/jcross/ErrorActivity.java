/*
 * Shows the stored load error in a dialog and closes at once when there is none; dismissing the
 * dialog triggers a DismissActionListener bound to this activity.
 */
package com.mimeno.jcross;

import android.os.Bundle;

import unnamed.BaseActivity;
import unnamed.CustomDialog;
import unnamed.DismissActionListener;

public class ErrorActivity extends BaseActivity
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (UApp.instance.loadError == null) {
			finish();
			return;
		}

		setupActionBar(R.layout.activity_error, true, false, true, false, 0, false, null);

		CustomDialog.create(this, UApp.instance.loadError, 0).setOnDismissListener(new DismissActionListener(4, this));
	}


}
