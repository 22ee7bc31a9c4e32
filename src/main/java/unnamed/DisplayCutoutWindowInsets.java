/*
 * Window insets wrapper for platforms that have display cutouts. It exposes the platform cutout
 * and the result of consuming it through compat types, reading both from the platform insets held
 * by the superclass.
 */
package unnamed;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.Objects;

public class DisplayCutoutWindowInsets extends ConsumableInsetsImpl {

  public DisplayCutoutWindowInsets(InsetsCompat compat, WindowInsets insets) {
    super(compat, insets);
  }

  @Override
  public InsetsCompat consumeDisplayCutout() {
    return InsetsCompat.toInsetsCompat(platformInsets.consumeDisplayCutout(), null);
  }

  @Override
  public CutoutCompat getDisplayCutoutCompat() {
    DisplayCutout displayCutout = platformInsets.getDisplayCutout();
    // Returns null when the platform reports no cutout, so callers must handle a missing cutout.
    return displayCutout == null
        ? null
        : new CutoutCompat(displayCutout);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DisplayCutoutWindowInsets)) {
      return false;
    }
    DisplayCutoutWindowInsets that = (DisplayCutoutWindowInsets) o;
    return Objects.equals(platformInsets, that.platformInsets)
        && Objects.equals(rootInsets, that.rootInsets);
  }

  @Override
  public int hashCode() {
    // Hashing only platformInsets keeps the hashes of equal objects equal, because equals already
    // requires equal platformInsets.
    return platformInsets.hashCode();
  }
}
