package com.mimeno.jcross;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.ActivityCallback;
import unnamed.BasePrefsActivity;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.PrefsActionTask;
import unnamed.PrefsChangeHandler;
import unnamed.PrefsItemListener;
import unnamed.PrefsSettings;
import unnamed.SliderChangeListener;

/**
 * Preferences screen built from R.xml.prefs. It also handles the results of requests 10051 and
 * 10052.
 */
public class PrefsActivity extends BasePrefsActivity
{
	public static boolean active;

	public PrefsSettings settings;
	public final PrefsActionTask itemClickHandler;
	public final PrefsChangeHandler itemChangeHandler;
	public Toolbar toolbar;
	public final PrefsActionTask secondItemClickHandler;
	public final PrefsChangeHandler secondItemChangeHandler;

	public PrefsActivity()
	{
		items = new ArrayList<>();
		groups = new ArrayList<>();
		entries = new ArrayList<>();
		activityCallback = new ActivityCallback(6, this);
		itemListener = new PrefsItemListener();
		sliderListener = new SliderChangeListener();
		settings = null;
		itemClickHandler = new PrefsActionTask(this, 0);
		itemChangeHandler = new PrefsChangeHandler(this, 0);
		toolbar = null;
		secondItemClickHandler = new PrefsActionTask(this, 1);
		secondItemChangeHandler = new PrefsChangeHandler(this, 1);
	}

	public final void applyToolbarSize()
	{
		if(toolbar == null) return;

		float basicSz = getResources().getDimension(com.mimeno.jcross.R.dimen.tb_ico_sz);
		// Item width is the base icon size times QUICKBAR_SIZE_MUL percent, and height is 1.2
		// times that. Example: 40 px at 150 gives 60x72.
		float r = UApp.app.getIntPref(100, "QUICKBAR_SIZE_MUL") * 0.01f;
		int miW = (int)(basicSz * r), miH = (int)(1.2f * basicSz * r);
		toolbar.setItemWidth(miW);
		toolbar.setItemHeight(miH);
		toolbar.t(1, 1);
		toolbar.c();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 10051) {
			if(resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getData();
				if(uri != null) {
					uri.toString();
					// The unpack directory is cleared first so files from an earlier extraction
					// don't mix with the new archive.
					File d = new File(getCacheDir(), "NonogramsKatana_progr_unpack");
					CommonUtils.deleteRecursively(d);
					boolean ok = false;
					try {
						InputStream is = getContentResolver().openInputStream(uri);
						ok = is != null && CommonUtils.unzipTo(d, is);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					File result = null;
					if(ok) {
						File[] f = d.listFiles();
						// An empty archive counts as failure. If the archive holds exactly one
						// top-level directory, that directory is used as the root.
						if(f.length == 0) ok = false;
						else if(f.length == 1 && f[0].isDirectory())
							result = f[0];
					}
					result = result != null ? result : d;

					if(!ok) {
						CustomDialog.create(this, "Extract progress failed", 0);
					}
					else {
						new File(result, "NonogramsKatana.progress");
						// The directory is removed only on success. After a failure the extracted
						// files stay in the cache until the next attempt clears them.
						CommonUtils.deleteRecursively(d);
					}
				}
			}
		}
		else if(requestCode == 10052) {
			if(resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getData();
				if(uri != null) {
					uri.toString();
				}
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		// These are set before super.onCreate so they are already in place when it runs.
		prefsXmlId = R.xml.prefs;
		usePrefsXml = true;
		super.onCreate(savedInstanceState);
	}
}
