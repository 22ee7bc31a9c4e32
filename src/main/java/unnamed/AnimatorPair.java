package unnamed;

public class AnimatorPair {
}
