/*
 * Builds a CallerAppContext with no settings, as a new CallerAppContextImpl.
 */
package com.google.android.play.core.hsdp.model;

import unnamed.CallerAppContextImpl;

public final class b extends CallerAppContext.Builder {
  @Override
  public final CallerAppContext build() {
    return new CallerAppContextImpl();
  }
}
