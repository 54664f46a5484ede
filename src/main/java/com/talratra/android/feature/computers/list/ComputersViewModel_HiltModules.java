/*
 * Registers ComputersViewModel with Dagger multibindings: BindsModule maps its fully qualified
 * class name to the view model, and KeyModule puts the same name in a string set.
 */
package com.talratra.android.feature.computers.list;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ComputersViewModel_HiltModules {
  private ComputersViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Reusing this key for another view model would be a Dagger build error.
     */
    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.computers.list.ComputersViewModel")
    public abstract ViewModel binds(ComputersViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.talratra.android.feature.computers.list.ComputersViewModel";
    }
  }
}
