/*
 * Checked exception that carries only a reason message.
 */
package com.mimeno.jcross.d;

public class Exceptions$DegenException extends Exception {
	public Exceptions$DegenException (String reason) {
		super (reason);
	}
}
