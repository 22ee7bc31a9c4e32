/*
 * Resumes the stored continuation with UnitValue.INSTANCE on every call, ignoring the argument,
 * and returns the same unit value.
 */
package unnamed;

public final class ResumeOnFailure implements Invoker {
    public final Resumable continuation;

    public ResumeOnFailure(Resumable continuation) {
        this.continuation = continuation;
    }

    @Override // unnamed.Invoker
    public final Object invoke(Object obj) {
        this.continuation.resumeWith(UnitValue.INSTANCE);
        return UnitValue.INSTANCE;
    }
}
