/*
 * Checked exception carrying a reason message and a restartable flag fixed at construction.
 */
package com.mimeno.jcross.d;

public class Exceptions$GenStuckException extends Exception {
	public final boolean restartable;
	
	public Exceptions$GenStuckException (boolean restartable, String reason) {
		super (reason);
		
		this.restartable = restartable;
	}
}
