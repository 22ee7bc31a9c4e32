/*
 * Holds color resource ids as public static ints: four non-final fields set to literal values and
 * nine constants copied from R.color, so callers can refer to these colors through this class.
 */
package com.mimeno.jcross;

public abstract class ColorIds
{
	public static int color7f090000 = 2131296256;
	public static int color7f090001 = 2131296257;
	public static int color7f090004 = 2131296260;
	public static int color7f090005 = 2131296261;

	public static final int done = R.color.done;
	public static final int hintText = R.color.hintText;
	public static final int lacking = R.color.lacking;
	public static final int levelHighlight = R.color.levelHighlight;
	public static final int normal = R.color.normal;
	public static final int research = R.color.research;
	public static final int section = R.color.section;
	public static final int text = R.color.text;
	public static final int textDisabled = R.color.textDisabled;
}
