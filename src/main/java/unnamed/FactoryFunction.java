/*
 * A Function whose kind, fixed at construction, picks what apply returns: a new AtomicInteger at 0
 * for kinds 0 and 1, an empty ConcurrentHashMap for kind 2, and a new KeyState for any other kind.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class FactoryFunction implements Function {
    public final int kind;

    public FactoryFunction(int n) {
        this.kind = n;
    }

    @Override
    public final Object apply(Object obj) {
        // Each branch casts and dereferences the argument first, so null throws
        // NullPointerException and a wrong type throws ClassCastException before anything is
        // created.
        switch (this.kind) {
            case 0:
                ((ads_mobile_sdk.a83) obj).getClass();
                return new AtomicInteger(0);
            case 1:
                ((ads_mobile_sdk.a83) obj).getClass();
                return new AtomicInteger(0);
            case 2:
                ((ads_mobile_sdk.m6) obj).getClass();
                return new ConcurrentHashMap();
            case 3:
            default:
                ((ads_mobile_sdk.m6) obj).getClass();
                return new KeyState();
        }
    }
}
