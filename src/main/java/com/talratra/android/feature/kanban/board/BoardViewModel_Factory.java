/*
 * Builds BoardViewModel objects for Dagger from a KanbanRepository, a GlobalEventWebSocket and a
 * SettingsStore. The constructor and create only store the three providers. get resolves them on
 * each call and passes them to newInstance, which calls the view model's constructor.
 */
package com.talratra.android.feature.kanban.board;

import com.talratra.android.data.event.GlobalEventWebSocket;
import com.talratra.android.data.kanban.KanbanRepository;
import com.talratra.android.data.local.SettingsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BoardViewModel_Factory implements Factory<BoardViewModel> {
  private final Provider<KanbanRepository> repositoryProvider;

  private final Provider<GlobalEventWebSocket> eventWSProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  public BoardViewModel_Factory(Provider<KanbanRepository> repositoryProvider,
      Provider<GlobalEventWebSocket> eventWSProvider,
      Provider<SettingsStore> settingsStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.eventWSProvider = eventWSProvider;
    this.settingsStoreProvider = settingsStoreProvider;
  }

  @Override
  public BoardViewModel get() {
    // Every call resolves all three providers again, in constructor order. Whether dependencies
    // are shared between view models depends on each provider's scoping, not on this factory.
    return newInstance(repositoryProvider.get(), eventWSProvider.get(), settingsStoreProvider.get());
  }

  public static BoardViewModel_Factory create(Provider<KanbanRepository> repositoryProvider,
      Provider<GlobalEventWebSocket> eventWSProvider,
      Provider<SettingsStore> settingsStoreProvider) {
    return new BoardViewModel_Factory(repositoryProvider, eventWSProvider, settingsStoreProvider);
  }

  /**
   * Direct path for callers that already hold the dependencies; it bypasses providers entirely.
   */
  public static BoardViewModel newInstance(KanbanRepository repository,
      GlobalEventWebSocket eventWS, SettingsStore settingsStore) {
    return new BoardViewModel(repository, eventWS, settingsStore);
  }
}
