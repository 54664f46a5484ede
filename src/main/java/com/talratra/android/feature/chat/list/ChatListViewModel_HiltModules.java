/*
 * Registers ChatListViewModel with Dagger: the binding places it in the ViewModel map under its
 * fully qualified class name, and KeyModule adds that name to a set of strings.
 */
package com.talratra.android.feature.chat.list;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ChatListViewModel_HiltModules {
  private ChatListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.chat.list.ChatListViewModel")
    public abstract ViewModel binds(ChatListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns the identical string used as the map key in BindsModule.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.talratra.android.feature.chat.list.ChatListViewModel";
    }
  }
}
