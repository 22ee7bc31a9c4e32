package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CoroutineContinuation, ResumeOnFailure; members as their callers use them.
public class Resumable extends pr {
    public void resumeWith(Object p0) {
    }
}
