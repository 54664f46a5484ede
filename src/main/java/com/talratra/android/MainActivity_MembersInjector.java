/*
 * Fills the dependency fields of a MainActivity with values from seven Dagger providers. The
 * constructor or the create factory stores the providers. injectMembers then calls get on each
 * provider when injection runs and passes each result to a static setter for one field. Other code
 * can also call these setters directly with a ready value, skipping the providers.
 */
package com.talratra.android;

import com.talratra.android.core.locale.LocaleManager;
import com.talratra.android.core.network.ApiClient;
import com.talratra.android.core.updater.UpdateManager;
import com.talratra.android.data.auth.AuthRepository;
import com.talratra.android.data.event.GlobalEventWebSocket;
import com.talratra.android.data.local.ServerConfigStore;
import com.talratra.android.data.local.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are kept rather than their values, so no dependency is fetched until injectMembers
   * runs.
   */
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ServerConfigStore> configStoreProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<LocaleManager> localeManagerProvider;

  private final Provider<UpdateManager> updateManagerProvider;

  private final Provider<GlobalEventWebSocket> eventWSProvider;

  public MainActivity_MembersInjector(Provider<ApiClient> apiClientProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ServerConfigStore> configStoreProvider,
      Provider<SettingsStore> settingsStoreProvider,
      Provider<LocaleManager> localeManagerProvider,
      Provider<UpdateManager> updateManagerProvider,
      Provider<GlobalEventWebSocket> eventWSProvider) {
    this.apiClientProvider = apiClientProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.configStoreProvider = configStoreProvider;
    this.settingsStoreProvider = settingsStoreProvider;
    this.localeManagerProvider = localeManagerProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.eventWSProvider = eventWSProvider;
  }

  /**
   * Static factory that only forwards its seven providers to the constructor in the same order.
   */
  public static MembersInjector<MainActivity> create(Provider<ApiClient> apiClientProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ServerConfigStore> configStoreProvider,
      Provider<SettingsStore> settingsStoreProvider,
      Provider<LocaleManager> localeManagerProvider,
      Provider<UpdateManager> updateManagerProvider,
      Provider<GlobalEventWebSocket> eventWSProvider) {
    return new MainActivity_MembersInjector(apiClientProvider, authRepositoryProvider, configStoreProvider, settingsStoreProvider, localeManagerProvider, updateManagerProvider, eventWSProvider);
  }

  /**
   * Calls get on each provider in turn, from apiClient through eventWS. Whether each injection
   * gets new or shared objects depends on the providers themselves.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectApiClient(instance, apiClientProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectConfigStore(instance, configStoreProvider.get());
    injectSettingsStore(instance, settingsStoreProvider.get());
    injectLocaleManager(instance, localeManagerProvider.get());
    injectUpdateManager(instance, updateManagerProvider.get());
    injectEventWS(instance, eventWSProvider.get());
  }

  /**
   * Assigns the field directly, so apiClient in MainActivity must be visible from this package.
   * There is no null check, so a null argument leaves the field null.
   */
  public static void injectApiClient(MainActivity instance, ApiClient apiClient) {
    instance.apiClient = apiClient;
  }

  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectConfigStore(MainActivity instance, ServerConfigStore configStore) {
    instance.configStore = configStore;
  }

  public static void injectSettingsStore(MainActivity instance, SettingsStore settingsStore) {
    instance.settingsStore = settingsStore;
  }

  public static void injectLocaleManager(MainActivity instance, LocaleManager localeManager) {
    instance.localeManager = localeManager;
  }

  public static void injectUpdateManager(MainActivity instance, UpdateManager updateManager) {
    instance.updateManager = updateManager;
  }

  /**
   * The last field injectMembers sets. The event socket is stored as given, with no connect or
   * start call here.
   */
  public static void injectEventWS(MainActivity instance, GlobalEventWebSocket eventWS) {
    instance.eventWS = eventWS;
  }
}
