/*
 * Collects caller and target app contexts and passes them to a new DeepLinkContextImpl, without
 * checks and possibly null.
 */
package com.google.android.play.core.hsdp.model;

import unnamed.DeepLinkContextImpl;

public final class c extends DeepLinkContext.Builder {
  public TargetAppContext b;
  public CallerAppContext a;
  @Override
  public final DeepLinkContext build() {
    // The caller context comes first and the target context second.
    return new DeepLinkContextImpl(a, b);
  }
  @Override
  public final DeepLinkContext.Builder setCallerAppContext(CallerAppContext callerAppContext) {
    this.a = callerAppContext;
    return this;
  }
  @Override
  public final DeepLinkContext.Builder setTargetAppContext(TargetAppContext targetAppContext) {
    this.b = targetAppContext;
    return this;
  }
}
