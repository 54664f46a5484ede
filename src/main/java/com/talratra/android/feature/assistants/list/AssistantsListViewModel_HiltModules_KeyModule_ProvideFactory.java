/*
 * Exposes the string returned by KeyModule.provide() as a Dagger Factory of String, with a null
 * check through Preconditions. Because the factory keeps no state, create() returns one shared
 * instance from InstanceHolder, built lazily when that holder class first loads.
 */
package com.talratra.android.feature.assistants.list;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AssistantsListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static AssistantsListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(AssistantsListViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final AssistantsListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AssistantsListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
