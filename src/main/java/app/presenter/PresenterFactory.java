/*
 * Builds Presenter objects from four suppliers. Each get() call asks the first, second and fourth
 * suppliers for a value and casts those values to Preconditions, Repository and Config. The third
 * supplier is handed to the Presenter as is, without being resolved.
 */
package app.presenter;

import ma.Repository;

import oa.Preconditions;

import y9.Config;

public final class PresenterFactory implements rd.Provider {
  private final wd.Supplier firstProvider;
  private final wd.Supplier secondProvider;
  private final wd.Supplier thirdProvider;
  private final wd.Supplier fourthProvider;

  public PresenterFactory(wd.Supplier firstProvider, wd.Supplier secondProvider, wd.Supplier thirdProvider, wd.Supplier fourthProvider) {
	this.firstProvider = firstProvider;
	this.secondProvider = secondProvider;
	this.thirdProvider = thirdProvider;
	this.fourthProvider = fourthProvider;
  }

  public static PresenterFactory create(wd.Supplier firstProvider, wd.Supplier secondProvider, wd.Supplier thirdProvider, wd.Supplier fourthProvider) {
	return new PresenterFactory(firstProvider, secondProvider, thirdProvider, fourthProvider);
  }

  public static Presenter newPresenter(Preconditions preconditions, Repository repository, wd.Supplier callbacksEarly, Config config) {
	return new Presenter(preconditions, repository, callbacksEarly, config);
  }

  @Override
  public Presenter get() {
	// Each call yields a new Presenter. A supplier that returns a value of the wrong type fails
	// here with a ClassCastException.
	return newPresenter((Preconditions)this.firstProvider.get(), (Repository)this.secondProvider.get(), this.thirdProvider, (Config)this.fourthProvider.get());
  }
}
