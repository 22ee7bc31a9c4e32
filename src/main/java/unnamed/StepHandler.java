/*
 * Contract for a step that handles a request with parameters and a resume callback; by default a
 * step has no label, is not optional and returns itself.
 */
package unnamed;

import java.util.Map;

public interface StepHandler {
    Object handle(ads_mobile_sdk.s41 request, Map params, ResumeCallback continuation) throws ads_mobile_sdk.b11;

    int getCode();

    default String getLabel() {
        return null;
    }

    default boolean isOptional() {
        return false;
    }

    default StepHandler self() {
        return this;
    }

    default void validate(String value) {
        value.getClass();
    }
}
