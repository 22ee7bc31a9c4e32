/*
 * Function that asks the store's boundary object for the profile named at construction, creating
 * it if absent, and wraps the result in a ProfileWrapper.
 */
package unnamed;

import java.util.function.Function;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;

public final class ProfileCreator implements Function {

    public final ItemSheet store;
    public final String profileName;

    public ProfileCreator(ItemSheet itemSheet, String str) {
        this.store = itemSheet;
        this.profileName = str;
    }

    @Override
    public final Object apply(Object obj) {
        String str2 = (String) obj;
        // The store's boundary field must implement ProfileStoreBoundaryInterface; the returned
        // object goes through BoundaryReflection.castTo before it is wrapped.
        return new ProfileWrapper((ProfileBoundaryInterface) BoundaryReflection.castTo(ProfileBoundaryInterface.class, ((ProfileStoreBoundaryInterface) this.store.boundary).getOrCreateProfile(this.profileName)));
    }
}
