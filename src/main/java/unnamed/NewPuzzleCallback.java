package unnamed;

public class NewPuzzleCallback {
}
