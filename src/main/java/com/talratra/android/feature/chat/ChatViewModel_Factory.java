/*
 * Builds ChatViewModel from a chat web socket, tab manager, API client and session repository,
 * each read from its Provider. get() fetches all four afresh on every call and routes them through
 * newInstance, the only caller of the constructor here. Whether instances are shared across view
 * models depends on the providers' bindings.
 */
package com.talratra.android.feature.chat;

import com.talratra.android.core.network.ApiClient;
import com.talratra.android.data.chat.ChatSessionRepository;
import com.talratra.android.data.chat.ChatTabManager;
import com.talratra.android.data.chat.ChatWebSocket;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<ChatWebSocket> wsProvider;

  private final Provider<ChatTabManager> tabManagerProvider;

  private final Provider<ApiClient> apiClientProvider;

  private final Provider<ChatSessionRepository> sessionRepositoryProvider;

  /**
   * Holds the providers only; nothing is obtained until get() runs.
   */
  public ChatViewModel_Factory(Provider<ChatWebSocket> wsProvider,
      Provider<ChatTabManager> tabManagerProvider, Provider<ApiClient> apiClientProvider,
      Provider<ChatSessionRepository> sessionRepositoryProvider) {
    this.wsProvider = wsProvider;
    this.tabManagerProvider = tabManagerProvider;
    this.apiClientProvider = apiClientProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  @Override
  public ChatViewModel get() {
    // Providers are called in constructor order: socket, tab manager, API client, session
    // repository.
    return newInstance(wsProvider.get(), tabManagerProvider.get(), apiClientProvider.get(), sessionRepositoryProvider.get());
  }

  /**
   * Each call returns a separate factory bound to the given providers.
   */
  public static ChatViewModel_Factory create(Provider<ChatWebSocket> wsProvider,
      Provider<ChatTabManager> tabManagerProvider, Provider<ApiClient> apiClientProvider,
      Provider<ChatSessionRepository> sessionRepositoryProvider) {
    return new ChatViewModel_Factory(wsProvider, tabManagerProvider, apiClientProvider, sessionRepositoryProvider);
  }

  public static ChatViewModel newInstance(ChatWebSocket ws, ChatTabManager tabManager,
      ApiClient apiClient, ChatSessionRepository sessionRepository) {
    return new ChatViewModel(ws, tabManager, apiClient, sessionRepository);
  }
}
