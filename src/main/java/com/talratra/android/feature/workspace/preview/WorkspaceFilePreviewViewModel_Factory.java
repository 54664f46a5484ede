/*
 * Builds WorkspaceFilePreviewViewModel instances for Dagger. Each get call pulls a
 * WorkspaceRepository from the held provider and passes it to the constructor through newInstance.
 */
package com.talratra.android.feature.workspace.preview;

import com.talratra.android.data.workspace.WorkspaceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkspaceFilePreviewViewModel_Factory implements Factory<WorkspaceFilePreviewViewModel> {
  /**
   * This is resolved lazily. The provider is queried only when get runs, so each view model
   * receives whatever instance the provider supplies at that moment.
   */
  private final Provider<WorkspaceRepository> repositoryProvider;

  public WorkspaceFilePreviewViewModel_Factory(Provider<WorkspaceRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WorkspaceFilePreviewViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static WorkspaceFilePreviewViewModel_Factory create(
      Provider<WorkspaceRepository> repositoryProvider) {
    return new WorkspaceFilePreviewViewModel_Factory(repositoryProvider);
  }

  public static WorkspaceFilePreviewViewModel newInstance(WorkspaceRepository repository) {
    return new WorkspaceFilePreviewViewModel(repository);
  }
}
