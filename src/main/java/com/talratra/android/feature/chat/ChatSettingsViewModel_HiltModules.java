/*
 * Registers ChatSettingsViewModel with Dagger multibindings: BindsModule adds it to a map of
 * ViewModel keyed by its fully qualified class name, and KeyModule adds that same name to a set of
 * strings.
 */
package com.talratra.android.feature.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ChatSettingsViewModel_HiltModules {
  private ChatSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * A duplicate key in this map is a Dagger build error.
     */
    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.chat.ChatSettingsViewModel")
    public abstract ViewModel binds(ChatSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Same text as the map key in BindsModule.
      return "com.talratra.android.feature.chat.ChatSettingsViewModel";
    }
  }
}
