package com.google.android.play.core.hsdp.model;

import unnamed.Check;

/**
 * Display settings for inline installs, where at most one of bottom sheet or engagement panel is
 * set.
 */
public abstract class InlineInstallsDisplayConfig {

  public static Builder builder() {
    // New builder with neither display set.
    return new h();
  }

  /**
   * Sets only the bottom sheet, so the both-set check in build() never rejects this one.
   */
  public static InlineInstallsDisplayConfig forBottomSheet(
      BottomSheetDisplayConfig bottomSheetDisplayConfig) {
    return builder().setBottomSheet(bottomSheetDisplayConfig).build();
  }

  /**
   * Sets only the engagement panel, so the both-set check in build() never rejects this one.
   */
  public static InlineInstallsDisplayConfig forEngagementPanel(
        EngagementPanelDisplayConfig engagementPanelDisplayConfig) {
    return builder().setEngagementPanel(engagementPanelDisplayConfig).build();
  }

  public abstract BottomSheetDisplayConfig bottomSheet();

  public abstract EngagementPanelDisplayConfig engagementPanel();

  /** Builder for InlineInstallsDisplayConfig */
  public abstract static class Builder {
    /** Sets display config to show inline installs within a bottom sheet. */
    public abstract Builder setBottomSheet(BottomSheetDisplayConfig bottomSheet);

    /** Sets display config to show inline installs within an engagement panel. */
    public abstract Builder setEngagementPanel(EngagementPanelDisplayConfig engagementPanel);

    public abstract InlineInstallsDisplayConfig autoBuild();

    /**
     * Builds an InlineInstallsDisplayConfig.
     *
     * <p>If both bottomSheet and engagementPanel are set, this method will return null. Calling
     * code must check for null return value.
     */
    public InlineInstallsDisplayConfig build() {
      // autoBuild() does no checks of its own; the one-display rule is enforced only here.
      InlineInstallsDisplayConfig config = autoBuild();
      if (config.bottomSheet() != null && config.engagementPanel() != null) {
        Check.warn("InlineInstallsDisplayConfig cannot configure both bottomSheet and engagementPanel.");
        return null;
      }
      return config;
    }
  }
}
