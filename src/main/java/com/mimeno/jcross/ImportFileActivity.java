/*
 * Copies a file handed over by a VIEW intent into the user puzzles directory under a name ending
 * in .ujc, then reloads the user library. onCreate builds the screen and calls
 * importFromIntent(true). For file: URIs without the storage read permission, that call only
 * requests it and returns, and onRequestPermissionsResult re-enters importFromIntent(false) so the
 * request is not repeated. Failures and success are reported through showMessage, whose dialog
 * hands its dismissal to a DismissActionListener.
 */
package com.mimeno.jcross;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.BaseActivity;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.DismissActionListener;
import unnamed.PuzzleLibrary;

public class ImportFileActivity extends BaseActivity
{
	public final void showMessage(String s)
	{
		CustomDialog.create(this, s, 0)
				.setOnDismissListener(new DismissActionListener(14, this));
	}

	/**
	 * With bRequest false the permission check is skipped, so after the user answers the import
	 * goes ahead whatever was chosen.
	 */
	public final void importFromIntent(boolean bRequest)
	{
		Intent intent = getIntent();
		// Intents that are not VIEW, or carry no URI, close the activity without any message.
		if (!CommonUtils.equalsOrBothEmpty(intent.getAction(), Intent.ACTION_VIEW))
		{
			finish();
			return;
		}

		Uri uri = intent.getData();
		if (uri==null)
		{
			finish();
			return;
		}

		File user_dir = PuzzleLibrary.getPuzzlesDir(true); // create user dir
		if (user_dir==null)
		{
			showMessage("Can't write to user directory");
			return;
		}

		// Only file: URIs are checked; other schemes go straight to reading.
		if (bRequest && CommonUtils.equalsOrBothEmpty(uri.getScheme(), "file"))
		{
			int response_code = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (response_code!=PackageManager.PERMISSION_GRANTED)
			{
				String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
				requestPermissions(permissions, 30001);
				return; // need user response before continue
			}
		}

		String fn = null;
		// Content URIs take their name from the DISPLAY_NAME column; index stays -1 when the
		// cursor is empty or lacks that column, leaving fn null.
		if (CommonUtils.equalsOrBothEmpty(uri.getScheme(), ContentResolver.SCHEME_CONTENT))
		{
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor!=null)
			{
				int index = cursor.moveToFirst() ? cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : -1;
				if (index>=0) fn = cursor.getString(index);
				cursor.close();
			}
		}
		else
			fn = uri.getLastPathSegment();

		// Directory parts are dropped so the copy always lands directly in user_dir, e.g.
		// "a/b/puzzle" becomes "puzzle" and then "puzzle.ujc".
		if (fn!=null)
			fn = new File(fn).getName(); // keep name only, without directories

		if (CommonUtils.isNullOrEmpty(fn))
			fn = PuzzleLibrary.generateFileName(null);
		else {
			if (!fn.endsWith(".ujc")) // add extension
				fn += ".ujc";
		}

		File dst_file = new File(user_dir, fn);
		// An existing file is never overwritten; the import stops with a message instead.
		if (dst_file.exists())
		{
			showMessage(getString(R.string.file_already_exists)+":\n"+fn);
			return;
		}

		try
		{
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out;
			// If the destination cannot be opened, the input is closed here and the error is
			// rethrown to the outer handler.
			try
			{
				out = new FileOutputStream(dst_file);
			}
			catch (IOException e)
			{
				if (in!=null) in.close();
				throw e;
			}
			CommonUtils.copyStream(in, out);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showMessage("Failed to copy");
			return;
		}

		// Edit mode is switched off and success shown only when the reload returns a positive
		// count.
		if (PuzzleLibrary.loadUserMaps(false)>0)
		{
			UApp.instance.putBoolean("maps_editmode", false); // switch off edit mode
			showMessage(getString(R.string.file_was_copied_to)+"\n"+getString(R.string.myNonograms));
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		applyStyle(this, 0);

		if (shouldExit()) return;

		// any content
		setupContent(R.layout.activity_purchase, true, false, true, false, 0, false, null);

		importFromIntent(true); // do import
	}

	/**
	 * 30001 matches the request code used when asking for the storage permission.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 30001:
			{
				importFromIntent(false);
				break;
			}
		}
	}
}
