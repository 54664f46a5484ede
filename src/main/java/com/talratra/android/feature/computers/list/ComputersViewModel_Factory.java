/*
 * Builds ComputersViewModel from a ComputersRepository supplied by a Provider; get() asks the
 * provider on every call, so whether view models share a repository depends on the repository's
 * binding.
 */
package com.talratra.android.feature.computers.list;

import com.talratra.android.data.computers.ComputersRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ComputersViewModel_Factory implements Factory<ComputersViewModel> {
  private final Provider<ComputersRepository> repositoryProvider;

  public ComputersViewModel_Factory(Provider<ComputersRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ComputersViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  /**
   * Each call makes a new factory around the given provider.
   */
  public static ComputersViewModel_Factory create(
      Provider<ComputersRepository> repositoryProvider) {
    return new ComputersViewModel_Factory(repositoryProvider);
  }

  public static ComputersViewModel newInstance(ComputersRepository repository) {
    return new ComputersViewModel(repository);
  }
}
