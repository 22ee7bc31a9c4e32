/*
 * Links guard records into a chain through parent, each record holding one owner StoreInstance,
 * and exposes each record as a context element under a single fixed key. guardNestedUpdate walks
 * from this record up through every parent and fails as soon as one owner is the given container,
 * compared by identity. It returns normally when the chain ends without a match.
 */
package unnamed;

public final class ChainedDataStore implements ContextElement {
    public final ChainedDataStore parent;
    public final StoreInstance owner;

    public ChainedDataStore(ChainedDataStore parent, StoreInstance owner) {
        this.parent = parent;
        this.owner = owner;
    }

    public final void guardNestedUpdate(StoreInstance container) {
        if (owner == container) {
            ErrorUtils.fail("Calling updateData inside updateData on the same DataStore instance is not supported\nsince updates made in the parent updateData call will not be visible to the nested\nupdateData call. See https://issuetracker.google.com/issues/241760537 for details.");
        } else if (parent != null) {
            parent.guardNestedUpdate(container);
        }
    }

    /**
     * Passes this element itself as the only element to the operation, starting from initial.
     */
    @Override
    public final Object fold(Object initial, FlowPayload operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        return AppState.getElement(this, key);
    }

    @Override
    public final ContextKey getKey() {
        return ContextKeys.updateGuardKey;
    }

    @Override
    public final ExecutionContext minusKey(ContextKey key) {
        return AppState.minusElementKey(this, key);
    }

    @Override
    public final ExecutionContext plus(ExecutionContext context) {
        return AppState.plusContext(this, context);
    }
}
