/*
 * Answers Android release checks from Build.VERSION, and counts an SDK 30 preview build whose
 * codename sorts at or after "S" as S. When SDK_INT is 30 or higher, the static initializer
 * registers the codes 30, 31, 33 and 1000000 with CodenameRegistry.
 */
package unnamed;

import android.os.Build;

import java.util.Locale;

public abstract class AndroidVersion {
   public static final int VERSION_FLAG;

   static {
      VERSION_FLAG = 0;
      int sdkInt = Build.VERSION.SDK_INT;
      CodenameRegistry registry = CodenameRegistry.INSTANCE;
      if (sdkInt >= 30) {
         registry.register(30);
      }

      if (sdkInt >= 30) {
         registry.register(31);
      }

      if (sdkInt >= 30) {
         registry.register(33);
      }

      if (sdkInt >= 30) {
         registry.register(1000000);
      }
   }

   public static final boolean isCodenameAtLeast(String codename) {
      String current = Build.VERSION.CODENAME;
      // A release build reports "REL" and always gets false. A preview codename is upper-cased
      // with Locale.ROOT and compared by string order, so "Tiramisu" checked against "S" gives
      // true, because T sorts after S.
      if (!"REL".equals(current)) {
         Locale locale = Locale.ROOT;
         String currentUpper = current.toUpperCase(locale);
         String requestedUpper = codename.toUpperCase(locale);
         if (currentUpper.compareTo(requestedUpper) >= 0) {
            return true;
         }
      }

      return false;
   }

   public static final boolean isAtLeastS() {
      int sdkInt = Build.VERSION.SDK_INT;
      boolean result;
      if (sdkInt >= 31) {
         result = true;
      } else if (sdkInt >= 30) {
         if (isCodenameAtLeast("S")) {
            result = true;
         } else {
            result = false;
         }
      } else {
         result = false;
      }

      return result;
   }
}
