/*
 * Registers LoginViewModel for Hilt's view-model lookup through two Dagger modules. BindsModule
 * puts it into a map of ViewModel, keyed by its fully qualified class name. KeyModule adds that
 * same name to a set of strings.
 */
package com.talratra.android.feature.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class LoginViewModel_HiltModules {
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.auth.LoginViewModel")
    public abstract ViewModel binds(LoginViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {

      // Matches the StringKey on binds above character for character.
      return "com.talratra.android.feature.auth.LoginViewModel";
    }
  }
}
