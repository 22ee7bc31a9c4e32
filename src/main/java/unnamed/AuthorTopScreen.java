package unnamed;

public class AuthorTopScreen {
}
