/*
 * Constructs LoginViewModel from an ApiClient, an AuthRepository and a Context. Each comes from a
 * Provider when get() runs, not when the factory is built. get() resolves all three in that order
 * and passes them to newInstance. newInstance is the only place the view model's constructor runs,
 * so each call gives a new view model.
 */
package com.talratra.android.feature.auth;

import android.content.Context;

import com.talratra.android.core.network.ApiClient;
import com.talratra.android.data.auth.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<Context> appContextProvider;

  /**
   * Only keeps the providers; nothing is created until get() is called.
   */
  public LoginViewModel_Factory(Provider<ApiClient> apiClientProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> appContextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public LoginViewModel get() {
    // The third argument comes from appContextProvider, so the view model holds whatever Context
    // that binding supplies.
    return newInstance(apiClientProvider.get(), authRepositoryProvider.get(), appContextProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<ApiClient> apiClientProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> appContextProvider) {
    return new LoginViewModel_Factory(apiClientProvider, authRepositoryProvider, appContextProvider);
  }

  /**
   * Lets a caller build the view model directly from dependencies it already holds.
   */
  public static LoginViewModel newInstance(ApiClient apiClient, AuthRepository authRepository,
      Context appContext) {
    return new LoginViewModel(apiClient, authRepository, appContext);
  }
}
