package com.mimeno.jcross;

import android.app.Activity;

import java.io.IOException;

/**
 * Background decode of avatar map.
 * Runs on the worker thread. On success applies to view on UI thread.
 * Does nothing if the id changed since the task was queued.
 */
class AvatarLoader implements Runnable {
	final AvaView view;
	final int avatarId;
	final MapRegistry.MapLoader entry;
	final Activity activity;

	AvatarLoader(AvaView view, int id, MapRegistry.MapLoader fontEntry, Activity activity) {
		this.view = view;
		this.avatarId = id;
		this.entry = fontEntry;
		this.activity = activity;
	}

	@Override
	public void run() {
		int currentId = view.avatarId;
		// The view already wants another map, so the decode is skipped.
		if ((currentId & 0x00FFFFFF) != avatarId)
			return;

		MapRegistry.MapBitmap fs = null;

		try {
			// An IOException leaves fs null, which ends in state 5.
			fs = entry.decodeBitmap(currentId, view.retainBitmap);
		} catch (IOException e) {
		}

		// Avatar may have changed while decoding
		if ((view.avatarId & 0x00FFFFFF) != avatarId) {
			if (fs != null)
				fs.recycle();

			return;
		}

		if (fs == null) {
			view.loadState = 5;
			return;
		}

		// setBitmap changes the view, so it runs on the UI thread.
		AvatarApplier onUiThread = new AvatarApplier(this,fs); 
		activity.runOnUiThread(onUiThread);
	}
}
