package com.mimeno.util;

import android.os.Environment;
import android.view.View;

public abstract class ViewStorageUtil {

	/**
	 * Both locations are screen coordinates, so their difference is independent of where the root
	 * sits on screen.
	 */
	static public Util.Point relativeOffset(View view, View viewRoot) 
	{
		int []vrootCoords = new int[2]; viewRoot.getLocationOnScreen(vrootCoords);
		int []viewCoords = new int[2]; view.getLocationOnScreen(viewCoords);
		
		return new Util.Point(viewCoords[0] - vrootCoords[0], viewCoords[1] - vrootCoords[1]);
	}
	
	// Checks if external storage is available to at least read
	static public boolean isStorageReadable() {
	    boolean bResult = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
	    	bResult = true;
	    }
	    return bResult;
	}

	// Checks if external storage is available for read and write
	static public boolean isStorageWritable() {
	    boolean bResult = false;
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	bResult = true;
	    }
	    return bResult;
	}
}
