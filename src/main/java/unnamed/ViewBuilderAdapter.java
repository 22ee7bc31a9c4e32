/*
 * Concrete ViewWrapper.Adapter that only passes its wrapper to the superclass constructor.
 */
package unnamed;

import ads_mobile_sdk.ViewWrapper;

public final class ViewBuilderAdapter extends ViewWrapper.Adapter {
    public ViewBuilderAdapter(ViewWrapper wrapper) {
        super(wrapper);
    }
}
