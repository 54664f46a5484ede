/*
 * Builds WorkspaceBrowserViewModel instances for Dagger. Each get call pulls a WorkspaceRepository
 * from the held provider and passes it to the constructor through newInstance.
 */
package com.talratra.android.feature.workspace.browser;

import com.talratra.android.data.workspace.WorkspaceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkspaceBrowserViewModel_Factory implements Factory<WorkspaceBrowserViewModel> {
  /**
   * This is resolved lazily. The provider is asked only when get runs, not when the factory is
   * built.
   */
  private final Provider<WorkspaceRepository> repositoryProvider;

  public WorkspaceBrowserViewModel_Factory(Provider<WorkspaceRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WorkspaceBrowserViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static WorkspaceBrowserViewModel_Factory create(
      Provider<WorkspaceRepository> repositoryProvider) {
    return new WorkspaceBrowserViewModel_Factory(repositoryProvider);
  }

  public static WorkspaceBrowserViewModel newInstance(WorkspaceRepository repository) {
    return new WorkspaceBrowserViewModel(repository);
  }
}
