package com.mimeno.jcross;

/**
 * Public and non-final, so these values can be reassigned at run time.
 */
public abstract class LayoutIds{
	public static int attrIdOne = 2130903043;
	public static int attrIdTwo = 2130903044;	
	public static int attrIdThree  = 2130903047;	
	public static int attrIdFour  = 2130903057;
	public static int attrIdFive  = 2130903059;
}
