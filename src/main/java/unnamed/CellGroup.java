package unnamed;

public class CellGroup {
}
