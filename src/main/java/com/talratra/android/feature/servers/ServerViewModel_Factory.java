/*
 * Produces ServerViewModel for Dagger from an ApiClient, a ServerConfigStore and a SettingsStore.
 * The constructor and create only store the three providers. get resolves them on each call, in
 * constructor order, and passes them to newInstance, which callers can also use directly with
 * ready-made dependencies.
 */
package com.talratra.android.feature.servers;

import com.talratra.android.core.network.ApiClient;
import com.talratra.android.data.local.ServerConfigStore;
import com.talratra.android.data.local.SettingsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServerViewModel_Factory implements Factory<ServerViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<ServerConfigStore> configStoreProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  public ServerViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<ServerConfigStore> configStoreProvider,
      Provider<SettingsStore> settingsStoreProvider) {
    this.apiClientProvider = apiClientProvider;
    this.configStoreProvider = configStoreProvider;
    this.settingsStoreProvider = settingsStoreProvider;
  }

  @Override
  public ServerViewModel get() {
    // Nothing is cached here, so two get calls return two separate view models. Any sharing of the
    // ApiClient or the stores comes from how their providers are scoped.
    return newInstance(apiClientProvider.get(), configStoreProvider.get(), settingsStoreProvider.get());
  }

  public static ServerViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<ServerConfigStore> configStoreProvider,
      Provider<SettingsStore> settingsStoreProvider) {
    return new ServerViewModel_Factory(apiClientProvider, configStoreProvider, settingsStoreProvider);
  }

  public static ServerViewModel newInstance(ApiClient apiClient, ServerConfigStore configStore,
      SettingsStore settingsStore) {
    return new ServerViewModel(apiClient, configStore, settingsStore);
  }
}
