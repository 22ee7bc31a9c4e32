package com.mimeno.jcross;

/**
 * Mutable static ids rather than constants, so they can be reassigned at run time.
 */
public abstract class StyleIds {
	public static int titleStringId = 2131755175;
	public static int okStringId = 2131755176;
	public static int cancelStringId = 2131755177;

	public static int helpStringId = 2131755214;
	public static int hintStringId = 2131755215;
	public static int errorStringId = 2131755221;
	public static int warningStringId = 2131755225;
	public static int infoStringId = 2131755235;

	public static final int result_dialog_animation = R.style.result_dialog_animation;
}
