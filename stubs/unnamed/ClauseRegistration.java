package unnamed;

// Stand-in for renamed library internals (kotlinx-coroutines select) that the mixed classes reach: one clause of a select.
public class ClauseRegistration {
    public final Object select;
    public final Object clauseObject;
    public final Object registerFunction;
    public final Object processResult;
    public final Object param;
    public final Object block;
    public final Object onCancellation;

    public ClauseRegistration(Object select, Object clauseObject, Object registerFunction, Object processResult, Object param, Object block, Object onCancellation) {
        this.select = select;
        this.clauseObject = clauseObject;
        this.registerFunction = registerFunction;
        this.processResult = processResult;
        this.param = param;
        this.block = block;
        this.onCancellation = onCancellation;
    }
}
