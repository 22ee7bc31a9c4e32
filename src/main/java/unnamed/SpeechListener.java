package unnamed;

/** What collect-all met: flag is set when a building could not be collected for lack of room, count sums it. */
public final class SpeechListener {
    public boolean flag;
    public int count;
}
