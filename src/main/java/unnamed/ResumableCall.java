/*
 * Acts as the continuation for a suspend call in CoroutineRunner. Each resume stores the result,
 * sets the high bit of resumeBits and re-enters runner.execute with this object.
 */
package unnamed;

public final class ResumableCall extends ContinuationImpl {
  public final CoroutineRunner runner;
  public int resumeBits;
  public Object resultValue;
  public ResumeState job;

  public ResumableCall(CoroutineRunner runner, ContinuationImpl continuation) {
    super(continuation);
    this.runner = runner;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.resultValue = result;
    // Marks the call as being resumed before re-entering the runner.
    this.resumeBits |= Integer.MIN_VALUE;
    return this.runner.execute(this);
  }
}
