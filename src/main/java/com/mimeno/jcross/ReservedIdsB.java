package com.mimeno.jcross;

/**
 * Abstract with no members; it cannot be instantiated directly.
 */
public abstract class ReservedIdsB {
}
