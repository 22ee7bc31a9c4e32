/*
 * Runs in the background to load the preview bitmap for one list row, then posts the result to the
 * UI thread. The row's view holder is checked before and after the load to be sure it is still
 * bound to this entry. SetBitmapRunnable and ShowClickableRunnable repeat that check on the UI
 * thread.
 */
package com.mimeno.jcross;

import android.graphics.Bitmap;

import java.io.IOException;
import java.lang.ref.WeakReference;

class ImageLoadTask implements Runnable {
	final MA.ListAdapter owner;
	final WeakReference activityRef;
	final MapRegistry.MapLoader entry;
	final boolean cached;
	final PixelImageView imageView;
	final boolean showClickable;
	final boolean restricted;

	ImageLoadTask(MA.ListAdapter owner, WeakReference activityRef, MapRegistry.MapLoader entry, boolean cached, PixelImageView imageView, boolean showClickable, boolean restricted) {
		this.owner = owner;
		this.activityRef = activityRef;
		this.entry = entry;
		this.cached = cached;
		this.imageView = imageView;
		this.showClickable = showClickable;
		this.restricted = restricted;
	}

	@Override
	public void run() {
		MA.ViewHolder task = (MA.ViewHolder) activityRef.get();
		// Skips the work entirely when the holder is gone or already shows a different entry.
		if(task == null || entry != task.currentEntry)
			return;

		Bitmap bitmap = null;
		try {
			// cached builds a preview from the entry, while the other branch loads the entry's own
			// bitmap.
			if(cached) {
				bitmap = GA.createPreviewBitmap(entry);
			}
			else {
				bitmap = entry.loadBitmap(false);
			}
		}
		catch(IOException ignored) {
		}

		// The holder may have been rebound while loading
		task = (MA.ViewHolder) activityRef.get();

		if(task == null || entry != task.currentEntry) {
			// No view will receive this bitmap, so it is recycled at once to free its memory.
			if(bitmap != null)
				bitmap.recycle();

			return;
		}

		if(bitmap != null) {
			owner.activity.runOnUiThread(new SetBitmapRunnable(this, bitmap));
		}
		else if(!cached) {
			task.loading = false;
			if(showClickable && !restricted) {
				owner.activity.runOnUiThread(new ShowClickableRunnable(this));
			}
		}
	}
}
