package unnamed;

import com.mimeno.jcross.CommentDialogs;

/**
 * Receives the comments panel, its options and the title comment of the page that hosts it.
 */
public interface CommentsController {
    void setComment(String comment);

    void setModel(CommentDialogs.CommentDialog panel);

    void setOptions(ClickHandler5 options);
}
