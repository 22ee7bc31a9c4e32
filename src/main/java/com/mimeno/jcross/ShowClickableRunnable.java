/*
 * Runs on the UI thread after a full load produced no bitmap. If the holder still shows the same
 * entry, it reveals the placeholder and makes the image clickable with the activity's shared
 * listener.
 */
package com.mimeno.jcross;

import android.view.View;

class ShowClickableRunnable implements Runnable {
	final ImageLoadTask imageTask;

	ShowClickableRunnable(ImageLoadTask imageTask) {
		this.imageTask = imageTask;
	}

	@Override
	public void run() {
		MA.ViewHolder task = (MA.ViewHolder) imageTask.activityRef.get();
		if(task != null && imageTask.entry == task.currentEntry) {
			task.placeholder.setVisibility(View.VISIBLE);
			imageTask.imageView.setOnClickListener(imageTask.owner.activity.clickListener);
		}
	}
}
