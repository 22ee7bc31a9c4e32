package unnamed;

public class SpecialPuzzle {
}
