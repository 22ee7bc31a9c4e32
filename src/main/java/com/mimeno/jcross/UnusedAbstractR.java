/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.mimeno.jcross;

public abstract class UnusedAbstractR {}
