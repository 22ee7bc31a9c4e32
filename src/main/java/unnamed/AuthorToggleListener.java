package unnamed;

public class AuthorToggleListener {
}
