/*
 * Creates TaskDetailViewModel for Dagger from a single KanbanRepository provider, resolving it
 * afresh on each get call. newInstance builds one directly from a repository already at hand.
 */
package com.talratra.android.feature.kanban.detail;

import com.talratra.android.data.kanban.KanbanRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TaskDetailViewModel_Factory implements Factory<TaskDetailViewModel> {
  private final Provider<KanbanRepository> repositoryProvider;

  public TaskDetailViewModel_Factory(Provider<KanbanRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TaskDetailViewModel get() {
    // Whether the repository is shared across view models depends on the provider's scoping, not
    // on this factory.
    return newInstance(repositoryProvider.get());
  }

  public static TaskDetailViewModel_Factory create(
      Provider<KanbanRepository> repositoryProvider) {
    return new TaskDetailViewModel_Factory(repositoryProvider);
  }

  public static TaskDetailViewModel newInstance(KanbanRepository repository) {
    return new TaskDetailViewModel(repository);
  }
}
