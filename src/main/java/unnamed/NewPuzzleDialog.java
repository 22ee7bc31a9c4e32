package unnamed;

public class NewPuzzleDialog {
}
