package androidx.work;

// Stand-in for androidx.work's WorkerFactory (Google's Maven only): makes the worker a class name stands for.
public class WorkerFactory {
    /** The worker of className (made by its no-argument constructor), or null when it cannot be made. */
    public ListenableWorker a(Object context, String className, Object params) {
        try {
            Object worker = Class.forName(className).getDeclaredConstructor().newInstance();
            return worker instanceof ListenableWorker ? (ListenableWorker) worker : null;
        } catch (Exception e) {
            return null;
        }
    }
}
