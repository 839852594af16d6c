/*
 * Acts as a Dagger factory for BoundProvider. get pulls a BoundState, a Boolean flag and a
 * DataLoader from three raw providers, casts them, unboxes the flag and builds a new BoundProvider
 * on every call. A value of the wrong type throws ClassCastException, and a null flag throws
 * NullPointerException on unboxing.
 */
package app.provider;

import dagger.internal.Factory;

import data.DataLoader;

import javax.inject.Provider;

public final class BoundProviderFactory implements Factory {
    private final Provider stateProvider;
    private final Provider flagProvider;
    private final Provider configProvider;

    public BoundProviderFactory(Provider stateProvider, Provider flagProvider, Provider configProvider) {
        this.stateProvider = stateProvider;
        this.flagProvider = flagProvider;
        this.configProvider = configProvider;
    }

    public static BoundProviderFactory create(Provider stateProvider, Provider flagProvider, Provider configProvider) {
        return new BoundProviderFactory(stateProvider, flagProvider, configProvider);
    }

    /**
     * Builds the provider directly from ready values, with no Provider lookups.
     */
    public static BoundProvider createBound(BoundState stateProvider, boolean requestLoadMenuData, DataLoader dataLoader) {
        return new BoundProvider(stateProvider, requestLoadMenuData, dataLoader);
    }

    @Override
    public BoundProvider get() {
        return createBound(
                (BoundState) this.stateProvider.get(),
                ((Boolean) this.flagProvider.get()).booleanValue(),
                (DataLoader) this.configProvider.get());
    }
}
