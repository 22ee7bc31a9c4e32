package unnamed;

import java.util.ArrayList;

/** A queued report to the server (BoardState.history): its form fields and the attempts made. */
public class Message {
    public ArrayList params;
    public int attempts;
}
