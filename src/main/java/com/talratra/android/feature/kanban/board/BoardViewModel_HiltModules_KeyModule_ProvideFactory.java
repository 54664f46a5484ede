/*
 * Exposes KeyModule.provide as a Dagger Factory<String> backed by one shared instance. Both get
 * and the static provide return the same class-name key.
 */
package com.talratra.android.feature.kanban.board;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BoardViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static BoardViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is loaded only on the first call, so JVM class initialization creates the
    // single instance lazily and thread-safely.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if the module method returns null, instead of letting null
    // into the key set.
    return Preconditions.checkNotNullFromProvides(BoardViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final BoardViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BoardViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
