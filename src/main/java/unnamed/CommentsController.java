package unnamed;

/**
 * Receives the comments panel, its options and the title comment of the page that hosts it.
 */
public interface CommentsController {
    void setComment(String comment);

    void setModel(CommentsPanel panel);

    void setOptions(ClickHandler5 options);
}
