/*
 * Registers ServerViewModel with Hilt. KeyModule adds its class name to a string set, and
 * BindsModule places the view model in a ViewModel map under the same name.
 */
package com.talratra.android.feature.servers;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ServerViewModel_HiltModules {
  private ServerViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must equal the StringKey on binds below, or the set and the map disagree about this view
      // model.
      return "com.talratra.android.feature.servers.ServerViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.servers.ServerViewModel")
    public abstract ViewModel binds(ServerViewModel vm);
  }
}
