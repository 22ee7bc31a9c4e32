/*
 * Exposes style resource ids as constants of one abstract holder, so dialogs and views name a
 * theme or style through Styles instead of R.style.
 */
package com.mimeno.jcross;

/**
 * Style resource ids read through this holder.
 */
public abstract class Styles {
    public static final int DialogAnimation = R.style.DialogAnimation;
    public static final int GuildDialog = R.style.GuildDialog;
    public static final int fullscreenDialog = R.style.fullscreenDialog;
    public static final int h = R.style.h;
    public static final int info_dialog = R.style.info_dialog;
}
