package unnamed;

public class FavoriteAuthor {
}
