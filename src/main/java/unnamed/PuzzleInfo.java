package unnamed;

public class PuzzleInfo {
}
