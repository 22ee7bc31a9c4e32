package unnamed;

import java.util.Queue;

// Stand-in for renamed library internals (unidentified library) used by SharedUtils and by stand-ins CountingListener; members as their callers use them.
public class TaskImpl extends Task {
    public boolean canceled;
    public Queue listenerQueue;

    public void addOnFailureListener(DirectExecutor p0, AwaitListener p1) {
    }

    public void addOnFailureListener(DirectExecutor p0, CountingListener p1) {
    }

    public void addOnSuccessListener(DirectExecutor p0, AwaitListener p1) {
    }

    public void addOnSuccessListener(DirectExecutor p0, CountingListener p1) {
    }

    public void flushIfComplete() {
    }

    public Exception getException() {
        return null;
    }

    public Object getResult() {
        return null;
    }

    public boolean isComplete() {
        return false;
    }

    public boolean isSuccessful() {
        return false;
    }

    public void run() {
    }

    public void setException(Exception p0) {
    }

    public void setResult(Object p0) {
    }
}
