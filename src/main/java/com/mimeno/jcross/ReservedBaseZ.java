/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.mimeno.jcross;

public abstract class ReservedBaseZ {

}
