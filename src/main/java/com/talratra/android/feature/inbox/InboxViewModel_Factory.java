package com.talratra.android.feature.inbox;

import com.talratra.android.core.notification.NotificationHelper;
import com.talratra.android.data.event.GlobalEventWebSocket;
import com.talratra.android.data.inbox.InboxRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds an InboxViewModel. Each get() requests every dependency again, so reuse of the
 * repository, event socket and notification helper depends on their bindings.
 */
public final class InboxViewModel_Factory implements Factory<InboxViewModel> {
  private final Provider<InboxRepository> repositoryProvider;

  private final Provider<GlobalEventWebSocket> eventWSProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  public InboxViewModel_Factory(Provider<InboxRepository> repositoryProvider,
      Provider<GlobalEventWebSocket> eventWSProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    this.repositoryProvider = repositoryProvider;
    this.eventWSProvider = eventWSProvider;
    this.notificationHelperProvider = notificationHelperProvider;
  }

  @Override
  public InboxViewModel get() {
    // The arguments must follow the constructor order: repository, event socket, notification helper.
    return newInstance(repositoryProvider.get(), eventWSProvider.get(), notificationHelperProvider.get());
  }

  public static InboxViewModel_Factory create(Provider<InboxRepository> repositoryProvider,
      Provider<GlobalEventWebSocket> eventWSProvider,
      Provider<NotificationHelper> notificationHelperProvider) {
    return new InboxViewModel_Factory(repositoryProvider, eventWSProvider, notificationHelperProvider);
  }

  public static InboxViewModel newInstance(InboxRepository repository,
      GlobalEventWebSocket eventWS, NotificationHelper notificationHelper) {
    return new InboxViewModel(repository, eventWS, notificationHelper);
  }
}
