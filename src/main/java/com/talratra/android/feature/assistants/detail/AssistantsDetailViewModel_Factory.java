/*
 * Constructs AssistantsDetailViewModel from six dependencies, each held as a Provider and resolved
 * only when get() runs. The constructor and create() only store the providers. get() calls every
 * provider once, in parameter order, and passes the results to newInstance. newInstance is the
 * only place the view model's constructor is called, so each get() yields a new view model.
 */
package com.talratra.android.feature.assistants.detail;

import android.content.Context;

import com.talratra.android.core.network.ApiClient;
import com.talratra.android.data.assistants.AssistantsRepository;
import com.talratra.android.data.kanban.KanbanRepository;
import com.talratra.android.data.llm.LLMRepository;
import com.talratra.android.data.local.SettingsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AssistantsDetailViewModel_Factory implements Factory<AssistantsDetailViewModel> {
  private final Provider<AssistantsRepository> repositoryProvider;

  private final Provider<ApiClient> apiClientProvider;

  private final Provider<LLMRepository> llmRepositoryProvider;

  private final Provider<KanbanRepository> kanbanRepositoryProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<Context> contextProvider;

  /**
   * Only stores the providers and calls none of them, so building the factory creates no
   * repository, client, store or Context.
   */
  public AssistantsDetailViewModel_Factory(Provider<AssistantsRepository> repositoryProvider,
      Provider<ApiClient> apiClientProvider, Provider<LLMRepository> llmRepositoryProvider,
      Provider<KanbanRepository> kanbanRepositoryProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.apiClientProvider = apiClientProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.kanbanRepositoryProvider = kanbanRepositoryProvider;
    this.settingsStoreProvider = settingsStoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AssistantsDetailViewModel get() {
    // Arguments must follow newInstance's parameter order: AssistantsRepository, ApiClient,
    // LLMRepository, KanbanRepository, SettingsStore, Context. The order of these get() calls is
    // also the order in which the dependencies are created.
    return newInstance(repositoryProvider.get(), apiClientProvider.get(), llmRepositoryProvider.get(), kanbanRepositoryProvider.get(), settingsStoreProvider.get(), contextProvider.get());
  }

  /**
   * Static counterpart of the constructor, with the same six providers in the same order.
   */
  public static AssistantsDetailViewModel_Factory create(
      Provider<AssistantsRepository> repositoryProvider, Provider<ApiClient> apiClientProvider,
      Provider<LLMRepository> llmRepositoryProvider,
      Provider<KanbanRepository> kanbanRepositoryProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<Context> contextProvider) {
    return new AssistantsDetailViewModel_Factory(repositoryProvider, apiClientProvider, llmRepositoryProvider, kanbanRepositoryProvider, settingsStoreProvider, contextProvider);
  }

  /**
   * Lets a caller that already holds all six dependencies build the view model without going
   * through any Provider.
   */
  public static AssistantsDetailViewModel newInstance(AssistantsRepository repository,
      ApiClient apiClient, LLMRepository llmRepository, KanbanRepository kanbanRepository,
      SettingsStore settingsStore, Context context) {
    return new AssistantsDetailViewModel(repository, apiClient, llmRepository, kanbanRepository, settingsStore, context);
  }
}
