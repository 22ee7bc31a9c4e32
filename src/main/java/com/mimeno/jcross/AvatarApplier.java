/*
 * Applies a decoded avatar bitmap to its view on the UI thread, or recycles the bitmap if it is
 * stale.
 */
package com.mimeno.jcross;

class AvatarApplier implements Runnable{
	final AvatarLoader loader;
	final MapRegistry.MapBitmap fs;
	
	AvatarApplier(AvatarLoader loader, MapRegistry.MapBitmap fs) {
		this.loader = loader;
		this.fs = fs;
	}
	
	@Override
	public void run() {
		// Only the low 24 bits are compared, as in AvatarLoader.
		int currentId = loader.view.avatarId;
		if ((currentId & 0x00FFFFFF) == loader.avatarId && !loader.activity.isFinishing()) 
			loader.view.setBitmap(fs);
		else
			fs.recycle();
	}
}
