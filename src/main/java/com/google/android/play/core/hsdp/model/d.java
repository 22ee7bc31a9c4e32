/*
 * Collects the five settings of an engagement panel display config and builds e from them only
 * when all of them were given. The three float settings cannot be null, so the bit mask f records
 * which of their setters ran. The anchoring and corner style are checked for null instead. If
 * anything is missing, autoBuild reports an error that lists the gaps and returns null.
 */
package com.google.android.play.core.hsdp.model;

import unnamed.Check;
import unnamed.Logger3;

public final class d extends EngagementPanelDisplayConfig.Builder {
  public float a;
  public float b;
  // bit 1: callerHeightRatio, bit 2: callerWidthRatio, bit 4: dismissThreshold
  public byte f;
  public float c;
  public LayoutGravity d;
  public CornerStyle e;

  @Override
  public final EngagementPanelDisplayConfig autoBuild() {
    // 0x7 means all three float setters ran, in any order and with any value, including 0.
    if (f == 0x7
        && d != null
        && e != null) {
      return new e(
          a, b, c, d, e);
    }
    StringBuilder missing = new StringBuilder();
    if ((f & 0x1) == 0) {
      missing.append(" callerHeightRatio");
    }
    if ((f & 0x2) == 0) {
      missing.append(" callerWidthRatio");
    }
    if ((f & 0x4) == 0) {
      missing.append(" dismissThreshold");
    }
    if (d == null) {
      missing.append(" landscapeAnchoring");
    }
    if (e == null) {
      missing.append(" cornerStyle");
    }
    // Example: with only the height ratio and corner style set, the message names
    // callerWidthRatio, dismissThreshold and landscapeAnchoring.
    Check.error("Missing required properties:" + missing);
    return null;
  }
  @Override
  public final EngagementPanelDisplayConfig.Builder setCornerStyle(CornerStyle cornerStyle) {
    // A null style is reported and null is returned, so any earlier style stays in place.
    if (cornerStyle == null) {
      Logger3.reportNull("Null cornerStyle");
      return null;
    }
    this.e = cornerStyle;
    return this;
  }

  @Override
  public final EngagementPanelDisplayConfig.Builder setLandscapeAnchoring(LayoutGravity landscapeAnchoring) {
    if (landscapeAnchoring == null) {
      Logger3.reportNull("Null landscapeAnchoring");
      return null;
    }
    this.d = landscapeAnchoring;
    return this;
  }

  @Override
  public final EngagementPanelDisplayConfig.Builder setCallerHeightRatio(float callerHeightRatio) {
    this.a = callerHeightRatio;
    f |= 0x1;
    return this;
  }

  @Override
  public final EngagementPanelDisplayConfig.Builder setCallerWidthRatio(float callerWidthRatio) {
    this.b = callerWidthRatio;
    f |= 0x2;
    return this;
  }

  @Override
  public final EngagementPanelDisplayConfig.Builder setDismissThreshold(float dismissThreshold) {
    this.c = dismissThreshold;
    f |= 0x4;
    return this;
  }
}
