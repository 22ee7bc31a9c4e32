/*
 * Holds a bottom sheet config and an engagement panel config, and wraps both, nulls included, in
 * InlineInstallsDisplayConfigImpl without checks.
 */
package com.google.android.play.core.hsdp.model;

import unnamed.InlineInstallsDisplayConfigImpl;

public final class h extends InlineInstallsDisplayConfig.Builder {
  public BottomSheetDisplayConfig a;
  public EngagementPanelDisplayConfig b;
  @Override
  public final InlineInstallsDisplayConfig autoBuild() {
    // The case where both are set is caught by the inherited build(), which returns null for it.
    return new InlineInstallsDisplayConfigImpl(
        a, b);
  }
  @Override
  public final InlineInstallsDisplayConfig.Builder setBottomSheet(BottomSheetDisplayConfig bottomSheet) {
    this.a = bottomSheet;
    return this;
  }
  @Override
  public final InlineInstallsDisplayConfig.Builder setEngagementPanel(EngagementPanelDisplayConfig engagementPanel) {
    this.b = engagementPanel;
    return this;
  }
}
