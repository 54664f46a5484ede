/*
 * Registers BoardViewModel with Hilt through two Dagger modules. KeyModule adds the class name to
 * a set of keys, and BindsModule binds the view model into a ViewModel map under that same string.
 */
package com.talratra.android.feature.kanban.board;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class BoardViewModel_HiltModules {
  /**
   * Private constructor: the outer class only groups the two modules and cannot be instantiated
   * from outside.
   */
  private BoardViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must match the StringKey on binds character for character, or the key set and the map
      // disagree.
      return "com.talratra.android.feature.kanban.board.BoardViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.kanban.board.BoardViewModel")
    public abstract ViewModel binds(BoardViewModel vm);
  }
}
