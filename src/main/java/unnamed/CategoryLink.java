package unnamed;

public class CategoryLink {
}
