/*
 * Builds three lookup tables, each indexed by an ads SDK enum constant's ordinal and holding a
 * case number from 1 upward, so a switch over one of those enums can branch on a plain int. The
 * static initializer fills all three once, when the class is first loaded. A slot left at 0 marks
 * a constant that has no case of its own.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;

public abstract class AdEnumSwitchMaps {
  public static final int[] $SwitchMap$com$google$android$libraries$ads$mobile$sdk$nativead$NativeAd$SwipeGestureDirection;
  public static final int[] $SwitchMap$com$google$android$libraries$ads$mobile$sdk$common$AdChoicesPlacement;
  public static final int[] $SwitchMap$com$google$android$libraries$ads$mobile$sdk$nativead$NativeAd$NativeMediaAspectRatio;

  static {
    // The table is sized from values() at run time, so it fits whatever set of constants the
    // loaded SDK defines.
    int[] iArr = new int[NativeAd.SwipeGestureDirection.values().length];
    // Each NoSuchFieldError is caught on its own: if the loaded enum lacks RIGHT, that entry is
    // skipped and LEFT, UP and DOWN still get 2, 3 and 4.
    try {
      iArr[NativeAd.SwipeGestureDirection.RIGHT.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr[NativeAd.SwipeGestureDirection.LEFT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr[NativeAd.SwipeGestureDirection.UP.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr[NativeAd.SwipeGestureDirection.DOWN.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    // The field is assigned only after all four entries are written.
    $SwitchMap$com$google$android$libraries$ads$mobile$sdk$nativead$NativeAd$SwipeGestureDirection = iArr;
    int[] iArr2 = new int[AdChoicesPlacement.values().length];
    try {
      iArr2[AdChoicesPlacement.TOP_LEFT.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr2[AdChoicesPlacement.TOP_RIGHT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr2[AdChoicesPlacement.BOTTOM_RIGHT.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr2[AdChoicesPlacement.BOTTOM_LEFT.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    $SwitchMap$com$google$android$libraries$ads$mobile$sdk$common$AdChoicesPlacement = iArr2;
    int[] iArr3 = new int[NativeAd.NativeMediaAspectRatio.values().length];
    try {
      iArr3[NativeAd.NativeMediaAspectRatio.UNKNOWN.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr3[NativeAd.NativeMediaAspectRatio.ANY.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr3[NativeAd.NativeMediaAspectRatio.LANDSCAPE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr3[NativeAd.NativeMediaAspectRatio.PORTRAIT.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      iArr3[NativeAd.NativeMediaAspectRatio.SQUARE.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    $SwitchMap$com$google$android$libraries$ads$mobile$sdk$nativead$NativeAd$NativeMediaAspectRatio = iArr3;
  }
}
