package unnamed;

// Stand-in for renamed library internals (unidentified library): a state update DispatchRunnable 13 hands to an UpdateReceiver.
public class StateUpdate {
}
