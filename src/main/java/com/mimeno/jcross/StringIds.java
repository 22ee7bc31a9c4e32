package com.mimeno.jcross;

/**
 * Public and non-final, so any of these can be reassigned at run time.
 */
public abstract class StringIds{
	public static int stringId1 = 2131099687;
	public static int stringId2 = 2131099705;
	public static int stringId3 = 2131099720;
	public static int stringId4 = 2131099721;
	public static int stringId5 = 2131099729;
	public static int stringId6 = 2131099731;
	public static int stringId7 = 2131099734;
	public static int stringId8 = 2131099739;
	public static int stringId9 = 2131099742;
	public static int stringId10 = 2131099745;
	public static int stringId11 = 2131099755;
	public static int stringId12 = 2131099756;
	public static int stringId13 = 2131099761;	
	public static int stringId14  = 2131099762;
	public static int stringId15  = 2131099788;
	public static int stringId16  = 2131099800;	
	public static int stringId17  = 2131099812;	
	public static int stringId18  = 2131099819;	
	public static int stringId19  = 2131099822;
	public static int stringId20  = 2131099823;
}
