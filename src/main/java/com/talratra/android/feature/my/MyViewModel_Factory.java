/*
 * Supplies MyViewModel to Dagger by combining a SettingsStore, a ServerConfigStore, an
 * AuthRepository and an UpdateManager. The constructor and create capture the four providers once,
 * and get resolves each of them per call before handing them to newInstance. Callers that already
 * hold the four objects can use newInstance directly; it passes them unchanged to the constructor.
 */
package com.talratra.android.feature.my;

import com.talratra.android.core.updater.UpdateManager;
import com.talratra.android.data.auth.AuthRepository;
import com.talratra.android.data.local.ServerConfigStore;
import com.talratra.android.data.local.SettingsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MyViewModel_Factory implements Factory<MyViewModel> {
  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<ServerConfigStore> configStoreProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<UpdateManager> updateManagerProvider;

  public MyViewModel_Factory(Provider<SettingsStore> settingsStoreProvider,
      Provider<ServerConfigStore> configStoreProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UpdateManager> updateManagerProvider) {
    this.settingsStoreProvider = settingsStoreProvider;
    this.configStoreProvider = configStoreProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.updateManagerProvider = updateManagerProvider;
  }

  @Override
  public MyViewModel get() {
    // Arguments follow the constructor's order: settings, server config, auth, updater. All four
    // have distinct types, so swapping two would fail to compile rather than silently mix them up.
    return newInstance(settingsStoreProvider.get(), configStoreProvider.get(), authRepositoryProvider.get(), updateManagerProvider.get());
  }

  /**
   * Static creation entry point equivalent to the public constructor; it holds no state beyond the
   * four providers.
   */
  public static MyViewModel_Factory create(Provider<SettingsStore> settingsStoreProvider,
      Provider<ServerConfigStore> configStoreProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UpdateManager> updateManagerProvider) {
    return new MyViewModel_Factory(settingsStoreProvider, configStoreProvider, authRepositoryProvider, updateManagerProvider);
  }

  public static MyViewModel newInstance(SettingsStore settingsStore,
      ServerConfigStore configStore, AuthRepository authRepository, UpdateManager updateManager) {
    return new MyViewModel(settingsStore, configStore, authRepository, updateManager);
  }
}
