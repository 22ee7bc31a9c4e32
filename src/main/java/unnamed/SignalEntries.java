/*
 * Stores one signal entry under a string key, wrapping the info, the adapter version data and a
 * duration made from milliseconds by yz3.v.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.internal.signals.AdapterVersionData;

import java.util.LinkedHashMap;

public final class SignalEntries {
   public static void putEntry(LinkedHashMap map, String key, AdapterVersionData adapterVersionData, ads_mobile_sdk.we info, long millis) {
      // A null key fails here; an existing key gets its value replaced but keeps its original
      // position in the LinkedHashMap.
      key.getClass();
      int i = y30.d;
      map.put(key, new ads_mobile_sdk.ke(info, adapterVersionData, yz3.v(millis, a40.MILLISECONDS)));
   }
}
