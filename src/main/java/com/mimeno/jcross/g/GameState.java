package com.mimeno.jcross.g;

import unnamed.Game;

/**
 * The guild world state under the name the set-B code uses (GameState.instance): the same object as
 * unnamed.BoardState.instance. (unnamed.GameState is another thing, a puzzle board snapshot.)
 */
public class GameState extends Game {
    public static GameState instance;
    /** The same object again (the tournament toggle calls GameState.scoring.setMode). */
    public static GameState scoring;
}
