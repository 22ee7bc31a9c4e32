/*
 * Holds integer resource identifiers: public static fields set to literal values, and final fields
 * bound to the generated R.raw entries.
 */
package com.mimeno.jcross;

public abstract class ExtraIds {
    /**
     * These fields are not final, so they are not constant expressions: they cannot be switch case
     * labels, and any code can reassign them.
     */
    public static int extraIdA = 2131623936;
    public static int extraIdB = 2131623937;
    public static int extraIdC = 2131623938;
    public static int extraIdD = 2131623939;
    public static int extraIdE = 2131623940;
    public static int extraIdF = 2131623943;
    public static int extraIdG = 2131623944;
    public static int extraIdH = 2131623947;
    public static int extraIdI = 2131623948;
    public static int extraIdJ = 2131623949;
    public static int extraIdK = 2131623950;
    public static int extraIdL = 2131623951;
    public static int extraIdM = 2131623952;
    public static int extraIdN = 2131623953;

    /**
     * Final fields that take their values from the build's generated R class rather than from
     * literals.
     */
    public static final int airship = R.raw.airship;
    public static final int build = R.raw.build;
    public static final int buildings = R.raw.buildings;
    public static final int caravan = R.raw.caravan;
    public static final int dungeon = R.raw.dungeon;
    public static final int puzzle_solved = R.raw.puzzle_solved;
    public static final int trains = R.raw.trains;
    public static final int upgrade = R.raw.upgrade;
}
