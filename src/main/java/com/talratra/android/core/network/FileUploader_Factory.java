/*
 * Dagger factory that builds a FileUploader from a Context and an ApiClient, each supplied through
 * a Provider.
 */
package com.talratra.android.core.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileUploader_Factory implements Factory<FileUploader> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> apiClientProvider;

  public FileUploader_Factory(Provider<Context> contextProvider,
      Provider<ApiClient> apiClientProvider) {
    this.contextProvider = contextProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public FileUploader get() {
    // Both providers are resolved on each get(), in constructor argument order. Whether the
    // ApiClient is shared depends on its binding's scope.
    return newInstance(contextProvider.get(), apiClientProvider.get());
  }

  public static FileUploader_Factory create(Provider<Context> contextProvider,
      Provider<ApiClient> apiClientProvider) {
    return new FileUploader_Factory(contextProvider, apiClientProvider);
  }

  /**
   * Lets a caller that already holds both values build a FileUploader without creating a factory.
   */
  public static FileUploader newInstance(Context context, ApiClient apiClient) {
    return new FileUploader(context, apiClient);
  }
}
