package unnamed;

public class LineSolver {
}
