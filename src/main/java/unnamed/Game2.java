package unnamed;

/** The guild world state under the name Game2: the same object as BoardState.instance. */
public class Game2 extends BoardState {
    public static Game2 instance;
}
