/*
 * Holds one mutable static int, appId, with a fixed initial value and nothing else.
 */
package com.mimeno.jcross;

public abstract class AppIds {

    public static int appId = 2131886087;
}
