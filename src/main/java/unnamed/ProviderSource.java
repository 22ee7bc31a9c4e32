/*
 * Source type that exposes a primary source and a secondary source.
 */
package unnamed;

import ads_mobile_sdk.PrimarySource;

public interface ProviderSource extends SourceBase {

    public abstract PrimarySource getFirstSource();

    public abstract SecondarySource getSecondSource();

}
