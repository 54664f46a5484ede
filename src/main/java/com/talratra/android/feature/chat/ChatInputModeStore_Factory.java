/*
 * Supplies ChatInputModeStore instances to Dagger; the factory takes no dependencies, so one
 * shared factory object serves every request, and each get() builds a new store.
 */
package com.talratra.android.feature.chat;

import dagger.internal.Factory;

public final class ChatInputModeStore_Factory implements Factory<ChatInputModeStore> {
  @Override
  public ChatInputModeStore get() {
    return newInstance();
  }

  public static ChatInputModeStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ChatInputModeStore newInstance() {
    return new ChatInputModeStore();
  }

  private static final class InstanceHolder {
    private static final ChatInputModeStore_Factory INSTANCE = new ChatInputModeStore_Factory();
  }
}
