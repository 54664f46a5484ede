package com.talratra.android.feature.inbox;

import com.talratra.android.data.event.GlobalEventWebSocket;
import com.talratra.android.data.inbox.InboxRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds an InboxViewModel. Each get() requests both dependencies again, so reuse of the
 * repository and event socket depends on their bindings.
 */
public final class InboxViewModel_Factory implements Factory<InboxViewModel> {
  private final Provider<InboxRepository> repositoryProvider;

  private final Provider<GlobalEventWebSocket> eventWSProvider;

  public InboxViewModel_Factory(Provider<InboxRepository> repositoryProvider,
      Provider<GlobalEventWebSocket> eventWSProvider) {
    this.repositoryProvider = repositoryProvider;
    this.eventWSProvider = eventWSProvider;
  }

  @Override
  public InboxViewModel get() {
    // The arguments must follow the constructor order: repository first, then the event socket.
    return newInstance(repositoryProvider.get(), eventWSProvider.get());
  }

  public static InboxViewModel_Factory create(Provider<InboxRepository> repositoryProvider,
      Provider<GlobalEventWebSocket> eventWSProvider) {
    return new InboxViewModel_Factory(repositoryProvider, eventWSProvider);
  }

  public static InboxViewModel newInstance(InboxRepository repository,
      GlobalEventWebSocket eventWS) {
    return new InboxViewModel(repository, eventWS);
  }
}
