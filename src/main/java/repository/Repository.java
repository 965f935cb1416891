/*
 * Immutable holder of an Executor, a DataStore, an HttpClient and two ConfigSource values, used
 * through the Cache interface. The two ConfigSource fields are told apart only by position and may
 * be one object or two, depending on the providers. Its constructor is package-private.
 */
package repository;

import java.util.concurrent.Executor;

import persistence.ConfigSource;

import service.HttpClient;

import store.DataStore;

/**
 * Holds what RepositoryFactory gives it.
 */
public final class Repository implements Cache {
    final Executor executor;
    final DataStore store;
    final HttpClient client;
    final ConfigSource first;
    final ConfigSource second;

    Repository(Executor executor, DataStore store, HttpClient client, ConfigSource first,
               ConfigSource second) {
        this.executor = executor;
        this.store = store;
        this.client = client;
        this.first = first;
        this.second = second;
    }
}
