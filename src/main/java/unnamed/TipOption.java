package unnamed;

/** How a tip step of a tutorial is offered; kind 2 tips are shown only once. */
public final class TipOption {
    public final int kind;

    public TipOption(int kind) {
        this.kind = kind;
    }
}
