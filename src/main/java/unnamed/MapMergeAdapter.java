/*
 * Subclass of v01$a whose c method copies every entry of a map into the map that mc0.d returns for
 * the object held in field b.
 */
package unnamed;

import ads_mobile_sdk.v01$a;

import java.util.Map;

public final class MapMergeAdapter extends v01$a {
   public final void c(final Map map) {
      this.d$4();
      ads_mobile_sdk.mc0 holder = (ads_mobile_sdk.mc0) this.b;
      // When the d() check on the current map fails, mc0.e installs the result of its f() before
      // putAll runs, so the entries go into that replacement map.
      if (!ads_mobile_sdk.mc0.d(holder).d()) {
         ads_mobile_sdk.mc0.e(holder, ads_mobile_sdk.mc0.d(holder).f());
      }

      ads_mobile_sdk.mc0.d(holder).putAll(map);
   }

   public MapMergeAdapter(ads_mobile_sdk.v01 source) {
      super(source);
   }
}
