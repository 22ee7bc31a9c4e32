package unnamed;

import java.util.ArrayList;

/** The user's rating of a downloaded puzzle, kept until the server has taken it. */
public final class PendingRate {
    public int puzzleId;
    public int rate1;
    public int rate2;
    public int rate3;
    /** Not yet accepted by the server. */
    public boolean pending;
    /** The form of the request that is sending it, or null while none is. */
    public ArrayList params;
}
