/*
 * Constructs AssistantsListViewModel from five dependencies, kept as Providers and resolved only
 * inside get(). The constructor and create() only store the providers. Each get() asks every
 * provider once, in parameter order, and hands the results to newInstance. newInstance alone calls
 * the view model's constructor, so every call yields a new view model.
 */
package com.talratra.android.feature.assistants.list;

import android.content.Context;

import com.talratra.android.core.network.ApiClient;
import com.talratra.android.data.assistants.AssistantsRepository;
import com.talratra.android.data.kanban.KanbanRepository;
import com.talratra.android.data.local.SettingsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AssistantsListViewModel_Factory implements Factory<AssistantsListViewModel> {
  private final Provider<AssistantsRepository> repositoryProvider;

  private final Provider<ApiClient> apiClientProvider;

  private final Provider<KanbanRepository> kanbanRepositoryProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<Context> contextProvider;

  /**
   * No provider is called here, so creating the factory builds none of its dependencies.
   */
  public AssistantsListViewModel_Factory(Provider<AssistantsRepository> repositoryProvider,
      Provider<ApiClient> apiClientProvider, Provider<KanbanRepository> kanbanRepositoryProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.apiClientProvider = apiClientProvider;
    this.kanbanRepositoryProvider = kanbanRepositoryProvider;
    this.settingsStoreProvider = settingsStoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AssistantsListViewModel get() {
    // Arguments must follow newInstance's parameter order: AssistantsRepository, ApiClient,
    // KanbanRepository, SettingsStore, Context. The order of these get() calls also fixes the
    // order in which the dependencies are created.
    return newInstance(repositoryProvider.get(), apiClientProvider.get(), kanbanRepositoryProvider.get(), settingsStoreProvider.get(), contextProvider.get());
  }

  public static AssistantsListViewModel_Factory create(
      Provider<AssistantsRepository> repositoryProvider, Provider<ApiClient> apiClientProvider,
      Provider<KanbanRepository> kanbanRepositoryProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<Context> contextProvider) {
    return new AssistantsListViewModel_Factory(repositoryProvider, apiClientProvider, kanbanRepositoryProvider, settingsStoreProvider, contextProvider);
  }

  /**
   * Builds the view model directly when all five dependencies are already at hand.
   */
  public static AssistantsListViewModel newInstance(AssistantsRepository repository,
      ApiClient apiClient, KanbanRepository kanbanRepository, SettingsStore settingsStore,
      Context context) {
    return new AssistantsListViewModel(repository, apiClient, kanbanRepository, settingsStore, context);
  }
}
