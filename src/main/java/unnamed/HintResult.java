package unnamed;

public class HintResult {
}
