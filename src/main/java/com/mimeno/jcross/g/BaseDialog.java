/*
 * Declares an empty, package-private abstract base type with no members.
 */
package com.mimeno.jcross.g;

abstract class BaseDialog
{
}
