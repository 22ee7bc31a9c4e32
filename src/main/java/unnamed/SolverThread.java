package unnamed;

public class SolverThread {
}
