package unnamed;

public class TimedEffect {
}
