/*
 * Writes debug messages to the Android log under a settable tag, only while logging is enabled; it
 * starts disabled because the flag defaults to false.
 */
package app.gfx;

import android.util.Log;

public abstract class Logger {
	private static String tag ="***";
	private static boolean enabled;
	public static void log(String message) {
		if(!enabled)
			return;
		Log.d(tag, message);           
	}
	public static void setEnabled(boolean enabled){
		Logger.enabled = enabled;
	}
	public static boolean isEnabled() {
		return enabled;
	}
	public static void debug(String message) {				
		log(message);
	}
	public static void setTag(String tag) {
		Logger.tag = tag;		
	}
}
