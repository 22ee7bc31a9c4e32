package unnamed;

public class EffectSet {
}
