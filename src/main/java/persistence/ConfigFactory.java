/*
 * Adapts five providers into a Dagger Factory for Config.
 */
package persistence;

import dagger.internal.Factory;

import javax.inject.Provider;

import threading.Dispatcher;

/**
 * Each get() builds a new Config from fresh get() calls on all five providers.
 */
public final class ConfigFactory {

    public static Factory<Config> create(Provider<Dispatcher> first, Provider<Dispatcher> second,
                                         Provider<Storage> storage, Provider<Database> database,
                                         Provider<String> token) {
        // The lambda serves as Factory.get(); the providers are read at each call, in constructor
        // order, so nothing is built when create() runs.
        return () -> new Config(first.get(), second.get(), storage.get(), database.get(), token.get());
    }
}
