/*
 * Registers AssistantsDetailViewModel for Hilt's view-model lookup through two Dagger modules.
 * BindsModule puts the view model into a map of ViewModel, keyed by its fully qualified class
 * name. KeyModule adds that same name to a set of strings.
 */
package com.talratra.android.feature.assistants.detail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class AssistantsDetailViewModel_HiltModules {
  /**
   * The private constructor stops anyone creating this holder, which only groups the two modules.
   */
  private AssistantsDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.assistants.detail.AssistantsDetailViewModel")
    public abstract ViewModel binds(AssistantsDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {

      return "com.talratra.android.feature.assistants.detail.AssistantsDetailViewModel";
    }
  }
}
