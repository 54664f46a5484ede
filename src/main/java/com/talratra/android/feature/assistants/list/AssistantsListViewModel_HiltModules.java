/*
 * Registers AssistantsListViewModel for Hilt's view-model lookup through two Dagger modules.
 * BindsModule places it in a map of ViewModel, keyed by its fully qualified class name. KeyModule
 * contributes that identical name to a set of strings.
 */
package com.talratra.android.feature.assistants.list;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class AssistantsListViewModel_HiltModules {
  /**
   * The private constructor prevents creating this holder, which only groups the two modules.
   */
  private AssistantsListViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.assistants.list.AssistantsListViewModel")
    public abstract ViewModel binds(AssistantsListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {

      return "com.talratra.android.feature.assistants.list.AssistantsListViewModel";
    }
  }
}
