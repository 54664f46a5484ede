/*
 * Dagger factory that builds an ApiClient around an InMemoryCookieStore taken from a Provider.
 */
package com.talratra.android.core.network;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiClient_Factory implements Factory<ApiClient> {
  private final Provider<InMemoryCookieStore> cookieStoreProvider;

  public ApiClient_Factory(Provider<InMemoryCookieStore> cookieStoreProvider) {
    this.cookieStoreProvider = cookieStoreProvider;
  }

  @Override
  public ApiClient get() {
    // The provider is asked again on every get(), so clients share a cookie store only if that
    // provider returns the same instance.
    return newInstance(cookieStoreProvider.get());
  }

  public static ApiClient_Factory create(Provider<InMemoryCookieStore> cookieStoreProvider) {
    return new ApiClient_Factory(cookieStoreProvider);
  }

  public static ApiClient newInstance(InMemoryCookieStore cookieStore) {
    return new ApiClient(cookieStore);
  }
}
