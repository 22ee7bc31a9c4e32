package unnamed;

public class LevelGenerator {
}
