/*
 * Registers InboxViewModel with Dagger: BindsModule enters it into the ViewModel map keyed by its
 * fully qualified class name, and KeyModule contributes that name to a string set.
 */
package com.talratra.android.feature.inbox;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class InboxViewModel_HiltModules {
  private InboxViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    /**
     * Private constructors stop instances of the module holders from being made.
     */
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.inbox.InboxViewModel")
    public abstract ViewModel binds(InboxViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.talratra.android.feature.inbox.InboxViewModel";
    }
  }
}
