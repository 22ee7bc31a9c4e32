package unnamed;

public class Answers {
}
