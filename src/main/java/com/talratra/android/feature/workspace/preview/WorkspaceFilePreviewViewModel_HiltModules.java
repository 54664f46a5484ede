/*
 * Registers WorkspaceFilePreviewViewModel with Hilt through two Dagger modules. BindsModule adds
 * the view model to a ViewModel map keyed by its fully qualified class name, and KeyModule adds
 * that same name to a set of strings.
 */
package com.talratra.android.feature.workspace.preview;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class WorkspaceFilePreviewViewModel_HiltModules {
  private WorkspaceFilePreviewViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.talratra.android.feature.workspace.preview.WorkspaceFilePreviewViewModel")
    public abstract ViewModel binds(WorkspaceFilePreviewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.talratra.android.feature.workspace.preview.WorkspaceFilePreviewViewModel";
    }
  }
}
