package com.mimeno.jcross;

/**
 * Abstract with no members; it can only be subclassed.
 */
public abstract class BoardView {
}
