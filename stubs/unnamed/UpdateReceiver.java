package unnamed;

// Stand-in for renamed library internals (unidentified library) that DispatchRunnable 13/20 hand a state update to.
public interface UpdateReceiver {
    void receive(Object update);
}
