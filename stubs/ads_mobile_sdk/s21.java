package ads_mobile_sdk;

// Stand-in for renamed library internals (ads-sdk) that the mixed classes reach; members as their callers use them.
public class s21 {
    public static s21 CUI_NAME_NATIVE_AD_SIGNAL;
}
