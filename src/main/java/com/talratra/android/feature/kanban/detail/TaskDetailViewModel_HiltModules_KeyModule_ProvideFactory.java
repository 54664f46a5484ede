/*
 * Wraps TaskDetailViewModel's KeyModule.provide as a Dagger Factory<String>; create hands out one
 * lazily created shared instance.
 */
package com.talratra.android.feature.kanban.detail;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TaskDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static TaskDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is initialized only when first touched here, so the JVM builds the single
    // instance once.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if provide returns null, keeping null out of the key set.
    return Preconditions.checkNotNullFromProvides(TaskDetailViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final TaskDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TaskDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
