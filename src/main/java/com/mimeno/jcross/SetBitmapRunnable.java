/*
 * Runs on the UI thread to put a loaded bitmap into its row. If the holder no longer shows the
 * same entry, the bitmap is recycled instead, because no view will own it.
 */
package com.mimeno.jcross;

import android.graphics.Bitmap;

class SetBitmapRunnable implements Runnable {
	final ImageLoadTask imageTask;
	final Bitmap bitmap;

	SetBitmapRunnable(ImageLoadTask imageTask, Bitmap bitmap) {
		this.imageTask = imageTask;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		MA.ViewHolder task = (MA.ViewHolder) imageTask.activityRef.get();
		if(task != null && imageTask.entry == task.currentEntry) {
			imageTask.imageView.setImageBitmap(bitmap);
		}
		else {
			bitmap.recycle();
		}
	}
}
