/*
 * Builds a ColorPreset from a Curve, signalling failure with GeneralSecurityException.
 */
package unnamed;

import java.security.GeneralSecurityException;

public interface PrimitiveFactory {

    ColorPreset getPrimitive( Curve keysetHandle)
            throws GeneralSecurityException;
}
