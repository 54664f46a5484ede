/*
 * Builds WorkspaceRepository instances for Dagger from an ApiClient that is taken from a Provider.
 * Each call to get() constructs a new repository, and this class caches nothing itself.
 */
package com.talratra.android.data.workspace;

import com.talratra.android.core.network.ApiClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkspaceRepository_Factory implements Factory<WorkspaceRepository> {
  private final Provider<ApiClient> apiClientProvider;

  public WorkspaceRepository_Factory(Provider<ApiClient> apiClientProvider) {
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public WorkspaceRepository get() {
    // The ApiClient is fetched here rather than in the constructor, so the scope of that Provider
    // decides whether repositories share one client.
    return newInstance(apiClientProvider.get());
  }

  public static WorkspaceRepository_Factory create(Provider<ApiClient> apiClientProvider) {
    return new WorkspaceRepository_Factory(apiClientProvider);
  }

  public static WorkspaceRepository newInstance(ApiClient apiClient) {
    return new WorkspaceRepository(apiClient);
  }
}
