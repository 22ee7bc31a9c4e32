/*
 * Builds a BottomSheetDisplayConfig with no settings, as a new BottomSheetDisplayConfigImpl.
 */
package com.google.android.play.core.hsdp.model;

import unnamed.BottomSheetDisplayConfigImpl;

public final class a extends BottomSheetDisplayConfig.Builder {
  @Override
  public final BottomSheetDisplayConfig build() {
    return new BottomSheetDisplayConfigImpl();
  }
}
