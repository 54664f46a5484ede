/*
 * Registers TaskDetailViewModel with Hilt. KeyModule contributes its class name to a string set,
 * and BindsModule maps that same name to the view model as a ViewModel.
 */
package com.talratra.android.feature.kanban.detail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class TaskDetailViewModel_HiltModules {
  private TaskDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must equal the StringKey on binds; a mismatch leaves the key set and the map out of step.
      return "com.talratra.android.feature.kanban.detail.TaskDetailViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.kanban.detail.TaskDetailViewModel")
    public abstract ViewModel binds(TaskDetailViewModel vm);
  }
}
