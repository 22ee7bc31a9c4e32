package unnamed;

import ads_mobile_sdk.v01$a;

public final class ObserverAdapter extends v01$a {
    public ObserverAdapter(ads_mobile_sdk.v01 observer) {
        super(observer);
    }
}
