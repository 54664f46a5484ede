/*
 * Exposes KeyModule.provide() from ChatSettingsViewModel_HiltModules as a Factory of String;
 * create() hands out one lazily built shared instance, and get() delegates to the static
 * provide().
 */
package com.talratra.android.feature.chat;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ChatSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ChatSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws NullPointerException if the module method ever returns null.
    return Preconditions.checkNotNullFromProvides(ChatSettingsViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ChatSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
