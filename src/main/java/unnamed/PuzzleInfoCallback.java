package unnamed;

public class PuzzleInfoCallback {
}
