package unnamed;

public class SpriteDef {
}
