/*
 * Dagger factory for LocaleManager, which has no dependencies, so one shared factory instance
 * serves every request.
 */
package com.talratra.android.core.locale;

import dagger.internal.Factory;

public final class LocaleManager_Factory implements Factory<LocaleManager> {
  @Override
  public LocaleManager get() {
    return newInstance();
  }

  public static LocaleManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocaleManager newInstance() {
    return new LocaleManager();
  }

  /**
   * Holder idiom: INSTANCE is created once, on the first create() call, through class
   * initialisation.
   */
  private static final class InstanceHolder {
    private static final LocaleManager_Factory INSTANCE = new LocaleManager_Factory();
  }
}
