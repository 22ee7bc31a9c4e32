/*
 * Declares a PrefsActivity subclass that adds no members.
 */
package com.mimeno.jcross;

public class PrefsGameActivity extends PrefsActivity
{   
}
