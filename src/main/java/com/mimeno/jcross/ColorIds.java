package com.mimeno.jcross;

/**
 * Public static, non-final int ids. Any code can reassign them.
 */
public abstract class ColorIds
{
	public static int color7f090000 = 2131296256;
	public static int color7f090001 = 2131296257;
	public static int color7f090004 = 2131296260;
	public static int color7f090005 = 2131296261;
}
