/*
 * Creates requests from a package name and ad unit id, or from a RequestSpec.
 */
package unnamed;

import java.util.UUID;

public interface RequestFactory {
    /**
     * Passes a fresh random UUID and a null DurationFlag to the full overload.
     */
    default Object create(String packageName, String adUnitId, Continuation cb) {
        UUID uuid = UUID.randomUUID();
        return create(packageName, adUnitId, uuid, null, cb);
    }

    Object create(String packageName, String adUnitId, UUID uuid, DurationFlag durationFlag, Continuation cb);

    Object create(RequestSpec requestSpec, SpecContinuation continuation);
}
