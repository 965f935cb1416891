/*
 * Each DataStore gets whatever the Client provider returns on that get(), so whether Clients are
 * shared depends entirely on that provider.
 */
package store;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new DataStore from fresh get() calls on both providers.
 */
public final class DataStoreModule {

    public static Factory<DataStore> create(Provider<Context> context, Provider<Client> client) {
        return () -> new DataStore(context.get(), client.get());
    }
}
