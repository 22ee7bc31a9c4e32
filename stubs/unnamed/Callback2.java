package unnamed;

// Stand-in for renamed library internals (Play Games / measurement) under one name: kind 3 is the completion of a request
// that waited for the sign-in (VariantHolder), the other roles hold a measurement service (TaskRunner, DispatchTask) or a
// component factory (ComponentHolder).
public class Callback2 implements TaskCompleteListener {
    public final int kind;
    public final Object target;
    public Object service;

    public Callback2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** The component this factory role makes: the object it holds. */
    public Object createComponent() {
        return target;
    }

    @Override
    public void onComplete(Task task) {
    }
}
