package unnamed;

public class HintFinder {
}
