/*
 * Exposes one mutable static int, initialised from R.id.title.
 */
package com.mimeno.jcross;

public abstract class MenuIds{
	public static int menuItemId = R.id.title;
}
