package unnamed;

// Stand-in for a renamed Play Billing internal: what receives a billing result (DispatchRunnable 0: a tester's override).
public interface ResultConsumer {
    void accept(Object result);
}
