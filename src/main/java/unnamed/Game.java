package unnamed;

/** The guild world state under the name Game: the same object as BoardState.instance. */
public class Game extends Game2 {
    public static Game instance;
}
