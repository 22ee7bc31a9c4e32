/*
 * Preferences screen built by its base class from an XML resource. applyPreferences wires the rows
 * after loading: action rows get PrefsActionTask instances numbered by their place in ACTION_KEYS,
 * the two size sliders get change handlers, and rows whose enabled state depends on another
 * setting get actions that update them. showPreview lays lazily created cursor and toolbar views
 * over the list to preview the sliders. onActivityResult unpacks a zip archive returned for
 * request 10051 into the cache directory.
 */
package com.mimeno.jcross;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.ActivityCallback;
import unnamed.BasePrefsActivity;
import unnamed.CommonUtils;
import unnamed.CustomDialog;
import unnamed.DispatchRunnable;
import unnamed.PrefsActionTask;
import unnamed.PrefsChangeHandler;
import unnamed.PrefsItemListener;
import unnamed.SeekBarItem;
import unnamed.SequentialExecutorWorker;
import unnamed.SliderChangeListener;

public class PrefsActivity extends BasePrefsActivity
{
	public static boolean active;

	public CursorView settings;
	public final PrefsActionTask itemClickHandler;
	public final PrefsChangeHandler itemChangeHandler;
	public Toolbar toolbar;
	public final PrefsActionTask secondItemClickHandler;
	public final PrefsChangeHandler secondItemChangeHandler;

	/**
	 * Fills the base class's lists and listeners, then the four handlers: index 0 belongs with the
	 * cursor size row and index 1 with the quickbar size row.
	 */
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
		// Nothing to resize until showPreview has created the toolbar.
		if(toolbar == null) return;

		float basicSz = getResources().getDimension(com.mimeno.jcross.R.dimen.tb_ico_sz);
		float r = UApp.app.getIntPref(100, "QUICKBAR_SIZE_MUL") * 0.01f;
		// A base size of 48 px at 150 percent gives items 72 wide and 86 high, height being 1.2
		// times width.
		int miW = (int)(basicSz * r), miH = (int)(1.2f * basicSz * r);
		toolbar.setItemWidth(miW);
		toolbar.setItemHeight(miH);
		toolbar.setMinCells(1, 1);
		toolbar.updateItemSizes();
	}

	/**
	 * Shows the preview of a size slider while it moves: 0 the cursor at CURSOR_SIZE_MUL percent
	 * (clamped to 0.5..1.4 as the board does), 1 a quickbar at QUICKBAR_SIZE_MUL percent. The
	 * previews lie over the list; itemClickHandler and secondItemClickHandler hide them.
	 */
	public final void showPreview(int kind)
	{
		if(kind == 0) {
			if(settings == null) {
				// Created once and reused; addContentView places it over the existing content.
				settings = new CursorView(this);
				addContentView(settings, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
			// A stored 200 gives 2.0, clamped to 1.4.
			settings.scale = CommonUtils.clampFloat(UApp.instance.getInt(100, "CURSOR_SIZE_MUL") * 0.01f, 0.5f, 1.4f);
			// The preview cursor sits at the centre of the list.
			settings.cursorX = list.getWidth() * 0.5f;
			settings.cursorY = list.getHeight() * 0.5f;
			settings.setVisibility(android.view.View.VISIBLE);
			settings.invalidate();
		}
		else {
			if(toolbar == null) {
				toolbar = new Toolbar(this, null);
				// Three sample items, added at indices 0 to 2.
				int[] icons = {R.drawable.ic_qbar, R.drawable.ic_qbar_on, R.drawable.ic_delete_blk};
				for(int i = 0; i < icons.length; i++) {
					ToolbarItem item = new ToolbarItem(this);
					item.setImageResource(icons[i]);
					toolbar.addElement(i, item, false);
				}
				addContentView(toolbar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
			// Resized on every call, so the preview follows the current slider value.
			applyToolbarSize();
			toolbar.setVisibility(android.view.View.VISIBLE);
		}
	}

	/**
	 * Brings the rows that depend on other settings up to date (enabled states, the click sound of
	 * the list) and rebinds them.
	 */
	public final void updateState()
	{
		SeekBarItem holdCross = findPreference("HOLD_CROSS_NUM"), highlightNums = findPreference("highlight_numbers");
		if(holdCross != null && highlightNums != null)
			new DispatchRunnable(17, holdCross, highlightNums, false).run();
		// Defaults to on when the preference is unset.
		UApp.instance.clickSound = UApp.instance.getBool("click_sound_on", true);
		enableSoundFxReqByPref(list);
		// Rebinds only once the adapter exists.
		if(adapter != null) notifyChanged(false);
	}

	/** The action rows and the PrefsActionTask action each runs (3 to 9). */
	static final String[] ACTION_KEYS = {"sync_hint", "delete_account", "privacy_options", "reset_guild", "reset_progress", "repair_progress", "subscriptions"};

	@Override
	public final void applyPreferences()
	{
		// "sync_hint" at index 0 gets action 3 and "subscriptions" at index 6 gets 9; rows not
		// found are skipped.
		for(int i = 0; i < ACTION_KEYS.length; i++) {
			SeekBarItem item = findPreference(ACTION_KEYS[i]);
			if(item != null) item.listener = new PrefsActionTask(this, i + 3);
		}
		// The privacy form is offered only where consent rules ask for it.
		if(UApp.instance.consentInfo == null || !UApp.instance.privacyOptionsRequired)
			removePreference(findPreference("privacy_options"));

		SeekBarItem cursor = findPreference("CURSOR_SIZE_MUL"), quickbar = findPreference("QUICKBAR_SIZE_MUL");
		if(cursor != null) cursor.seekListener = itemChangeHandler;
		if(quickbar != null) quickbar.seekListener = secondItemChangeHandler;

		// Crossing out numbers automatically disables holding to cross them and highlighting them.
		SeekBarItem crossOut = findPreference("cross_out_numbers");
		// Both rows share action 2.
		if(crossOut != null) crossOut.action = new PrefsActionTask(this, 2);
		SeekBarItem clickSound = findPreference("click_sound_on");
		if(clickSound != null) clickSound.action = new PrefsActionTask(this, 2);
		// Called here so dependent rows start out matching the stored values.
		updateState();

		SeekBarItem intersection = findPreference("highlight_intersection"), onlyNumbar = findPreference("INTERSECTION_ONLY_NUMBAR");
		if(intersection != null && onlyNumbar != null) {
			SequentialExecutorWorker update = new SequentialExecutorWorker(16, this, onlyNumbar, false);
			// The sub-option starts enabled only if highlight_intersection is stored on, default
			// off; the worker that updates it becomes the intersection row's action.
			onlyNumbar.enabled = UApp.instance.getBoolean("highlight_intersection", false);
			intersection.action = update;
		}
		SeekBarItem fullscreen = findPreference("fullscreen_mode"), miniBar = findPreference("MINI_STATUS_BAR");
		if(fullscreen != null && miniBar != null) {
			// The mini status bar row is enabled only while window mode is on.
			miniBar.enabled = isWindowModeEnabled();
			fullscreen.action = new DispatchRunnable(18, this, miniBar, false);
		}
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
					File d = new File(getCacheDir(), "NonogramsKatana_progr_unpack");
					// The unpack folder is emptied first so files from an earlier import cannot
					// mix in.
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
						// An empty archive counts as failure; one holding a single folder uses
						// that folder as its root, anything else the unpack folder itself.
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
						// On success the temporary unpack folder is removed again.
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
		// Set before super.onCreate so the base class setup sees them.
		prefsXmlId = R.xml.prefs;
		usePrefsXml = true;
		super.onCreate(savedInstanceState);
	}
}
