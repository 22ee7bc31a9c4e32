package unnamed;

public class CommentsScreen {
}
