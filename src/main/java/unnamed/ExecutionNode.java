/*
 * Singly linked node pairing a task with the executor to run it; empty is a shared sentinel with
 * both null.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutionNode {
  public static final ExecutionNode empty = new ExecutionNode(null, null);
  public final Runnable task;
  public final Executor executor;
  public ExecutionNode next;
  public ExecutionNode(Runnable task, Executor executor) {
    this.task = task;
    this.executor = executor;
  }
}
