/*
 * Supplies the InboxViewModel key string as a Factory; create() returns one shared instance built
 * on first use, and get() forwards to provide(), which calls the module method every time.
 */
package com.talratra.android.feature.inbox;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class InboxViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static InboxViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module returns null.
    return Preconditions.checkNotNullFromProvides(InboxViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final InboxViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InboxViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
