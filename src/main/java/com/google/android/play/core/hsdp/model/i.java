/*
 * Builds a TargetAppContext with no settings, as a new TargetAppContextImpl.
 */
package com.google.android.play.core.hsdp.model;

import unnamed.TargetAppContextImpl;

public final class i extends TargetAppContext.Builder {
  @Override
  public final TargetAppContext build() {
    return new TargetAppContextImpl();
  }
}
