/*
 * Collects an inline install request and builds g from it. Only the target package and the
 * autoTrigger choice are required. The referrer, display config and deep link context may stay
 * null. Missing required values are listed in an error, and build then returns null.
 */
package com.google.android.play.core.hsdp.model;

import unnamed.Check;
import unnamed.Logger3;

public final class f extends InlineInstallRequest.Builder {
  public String a;
  public String b;
  public boolean c;
  public InlineInstallsDisplayConfig d;
  public DeepLinkContext e;
  // set once autoTrigger has been given
  public byte f;

  @Override
  public final InlineInstallRequest build() {
    // Example: setting only targetPackage leaves f at 0, so the error names autoTrigger alone.
    if (f == 0x1 && a != null) {
      return new g(
          a, b, c, d, e);
    }
    StringBuilder missing = new StringBuilder();
    if (a == null) {
      missing.append(" targetPackage");
    }
    if ((f & 0x1) == 0) {
      missing.append(" autoTrigger");
    }
    Check.error("Missing required properties:" + missing);
    return null;
  }

  @Override
  public final InlineInstallRequest.Builder setTargetPackage(String targetPackage) {
    // A null package is reported and null is returned, so the field keeps its earlier value.
    if (targetPackage == null) {
      Logger3.reportNull("Null targetPackage");
      return null;
    }
    this.a = targetPackage;
    return this;
  }

  @Override
  public final InlineInstallRequest.Builder setAutoTrigger(boolean autoTrigger) {
    this.c = autoTrigger;
    f |= 0x1;
    return this;
  }

  @Override
  public final InlineInstallRequest.Builder setDeepLinkContext(DeepLinkContext deepLinkContextProvider) {
    this.e = deepLinkContextProvider;
    return this;
  }

  @Override
  public final InlineInstallRequest.Builder setDisplayConfig(InlineInstallsDisplayConfig displayConfig) {
    this.d = displayConfig;
    return this;
  }

  @Override
  public final InlineInstallRequest.Builder setReferrer(String referrer) {
    this.b = referrer;
    return this;
  }
}
