package unnamed;

import java.util.ArrayList;

/** A queued report to the server (BoardState.history): its form fields and the attempts made. */
public class Message {
    public ArrayList params;
    public int attempts;
    /** Library role of the name (firebase transport, RequestHolder.transform): the event's destination and payload. */
    public String destination;
    public Object payload;
}
