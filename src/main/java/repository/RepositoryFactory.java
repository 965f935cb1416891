/*
 * get() calls executor, store, client, first and second once each, in that order. Because first
 * and second share a type, swapping them where create() is called still compiles, but it silently
 * swaps the matching Repository fields.
 */
package repository;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import persistence.ConfigSource;

import service.HttpClient;

import store.DataStore;

/**
 * Each get() builds a new Repository from fresh get() calls on all five providers.
 */
public final class RepositoryFactory {

    public static Factory<Repository> create(Provider<Executor> executor, Provider<DataStore> store,
                                             Provider<HttpClient> client, Provider<ConfigSource> first,
                                             Provider<ConfigSource> second) {
        return () -> new Repository(executor.get(), store.get(), client.get(), first.get(), second.get());
    }
}
