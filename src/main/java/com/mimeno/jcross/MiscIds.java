/*
 * Holds one resource identifier as a mutable literal and one bound to a generated integer
 * resource.
 */
package com.mimeno.jcross;

public abstract class MiscIds {
    public static int miscResId = 2131427334;

    public static final int screenWidthDp = R.integer.screenWidthDp;
}
