/*
 * Hooks MyViewModel into Hilt's view model lookup. The set entry announces the class name, and the
 * map entry binds the view model to the same string key.
 */
package com.talratra.android.feature.my;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class MyViewModel_HiltModules {
  private MyViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must match the @StringKey value on binds exactly.
      return "com.talratra.android.feature.my.MyViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds MyViewModel to the ViewModel map without any hand-written factory method.
     */
    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.my.MyViewModel")
    public abstract ViewModel binds(MyViewModel vm);
  }
}
