/*
 * Exposes the string returned by KeyModule.provide() as a Dagger Factory of String, with a null
 * check through Preconditions. The factory is stateless, so create() returns the single instance
 * in InstanceHolder, which is built the first time that holder class loads.
 */
package com.talratra.android.feature.assistants.detail;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AssistantsDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static AssistantsDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(AssistantsDetailViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final AssistantsDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AssistantsDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
