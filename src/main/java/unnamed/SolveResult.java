package unnamed;

public class SolveResult {
}
