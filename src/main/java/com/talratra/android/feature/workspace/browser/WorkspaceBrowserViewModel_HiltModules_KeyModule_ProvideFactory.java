/*
 * Exposes KeyModule.provide as a stateless Dagger factory. create returns one shared instance held
 * lazily in InstanceHolder, and both get and provide return the module's class-name string.
 */
package com.talratra.android.feature.workspace.browser;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WorkspaceBrowserViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static WorkspaceBrowserViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws instead of passing on a null from the provides method.
    return Preconditions.checkNotNullFromProvides(WorkspaceBrowserViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final WorkspaceBrowserViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WorkspaceBrowserViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
