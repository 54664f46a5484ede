/*
 * Builds ChatSettingsViewModel from five repositories held as Providers. get() pulls one instance
 * from each provider and passes them through newInstance, the single place here that calls the
 * constructor, while create() only wraps the providers. Whether repeated get() calls share
 * repositories depends on how each provider is bound, not on this class.
 */
package com.talratra.android.feature.chat;

import com.talratra.android.data.app.AppSettingRepository;
import com.talratra.android.data.assistants.AssistantsRepository;
import com.talratra.android.data.kanban.KanbanRepository;
import com.talratra.android.data.llm.LLMRepository;
import com.talratra.android.data.workspace.WorkspaceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatSettingsViewModel_Factory implements Factory<ChatSettingsViewModel> {
  private final Provider<AssistantsRepository> assistantsRepositoryProvider;

  private final Provider<LLMRepository> llmRepositoryProvider;

  private final Provider<WorkspaceRepository> workspaceRepositoryProvider;

  private final Provider<AppSettingRepository> appSettingRepositoryProvider;

  private final Provider<KanbanRepository> kanbanRepositoryProvider;

  /**
   * Stores the providers without calling them, so no repository is obtained until get() runs.
   */
  public ChatSettingsViewModel_Factory(Provider<AssistantsRepository> assistantsRepositoryProvider,
      Provider<LLMRepository> llmRepositoryProvider,
      Provider<WorkspaceRepository> workspaceRepositoryProvider,
      Provider<AppSettingRepository> appSettingRepositoryProvider,
      Provider<KanbanRepository> kanbanRepositoryProvider) {
    this.assistantsRepositoryProvider = assistantsRepositoryProvider;
    this.llmRepositoryProvider = llmRepositoryProvider;
    this.workspaceRepositoryProvider = workspaceRepositoryProvider;
    this.appSettingRepositoryProvider = appSettingRepositoryProvider;
    this.kanbanRepositoryProvider = kanbanRepositoryProvider;
  }

  @Override
  public ChatSettingsViewModel get() {
    // Each call asks every provider again, and the arguments line up with the constructor's
    // parameter order: assistants, LLM, workspace, app settings, kanban.
    return newInstance(assistantsRepositoryProvider.get(), llmRepositoryProvider.get(), workspaceRepositoryProvider.get(), appSettingRepositoryProvider.get(), kanbanRepositoryProvider.get());
  }

  /**
   * Returns a new factory on every call, unlike the no-argument factories that share one instance,
   * because each one holds its own providers.
   */
  public static ChatSettingsViewModel_Factory create(
      Provider<AssistantsRepository> assistantsRepositoryProvider,
      Provider<LLMRepository> llmRepositoryProvider,
      Provider<WorkspaceRepository> workspaceRepositoryProvider,
      Provider<AppSettingRepository> appSettingRepositoryProvider,
      Provider<KanbanRepository> kanbanRepositoryProvider) {
    return new ChatSettingsViewModel_Factory(assistantsRepositoryProvider, llmRepositoryProvider, workspaceRepositoryProvider, appSettingRepositoryProvider, kanbanRepositoryProvider);
  }

  /**
   * Lets callers that already hold the repositories build the view model directly, without the
   * providers.
   */
  public static ChatSettingsViewModel newInstance(AssistantsRepository assistantsRepository,
      LLMRepository llmRepository, WorkspaceRepository workspaceRepository,
      AppSettingRepository appSettingRepository, KanbanRepository kanbanRepository) {
    return new ChatSettingsViewModel(assistantsRepository, llmRepository, workspaceRepository, appSettingRepository, kanbanRepository);
  }
}
