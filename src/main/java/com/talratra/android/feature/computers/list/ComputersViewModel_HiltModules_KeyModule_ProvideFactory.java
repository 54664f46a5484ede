/*
 * Wraps ComputersViewModel_HiltModules.KeyModule.provide() as a Factory of String; the holder
 * class gives one shared factory, created lazily and thread-safely on the first create() call.
 */
package com.talratra.android.feature.computers.list;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ComputersViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ComputersViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Fails with NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(ComputersViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ComputersViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ComputersViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
