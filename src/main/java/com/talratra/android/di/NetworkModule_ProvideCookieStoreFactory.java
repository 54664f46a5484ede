/*
 * Supplies the InMemoryCookieStore returned by NetworkModule.INSTANCE.provideCookieStore(), and
 * fails if that method returns null. The factory holds no state, so create() always returns the
 * one shared instance kept in InstanceHolder.
 */
package com.talratra.android.di;

import com.talratra.android.core.network.InMemoryCookieStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideCookieStoreFactory implements Factory<InMemoryCookieStore> {
  @Override
  public InMemoryCookieStore get() {
    return provideCookieStore();
  }

  public static NetworkModule_ProvideCookieStoreFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static InMemoryCookieStore provideCookieStore() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideCookieStore());
  }

  /**
   * The JVM does not load the holder class until create() first reads it, and class initialization
   * is thread-safe.
   */
  private static final class InstanceHolder {
    private static final NetworkModule_ProvideCookieStoreFactory INSTANCE = new NetworkModule_ProvideCookieStoreFactory();
  }
}
