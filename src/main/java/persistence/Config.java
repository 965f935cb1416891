/*
 * Holder for two dispatchers, storage, a database and a token, all fixed by a package-private
 * constructor so only persistence code such as ConfigFactory can create one.
 */
package persistence;

import threading.Dispatcher;

/**
 * Holds what ConfigFactory gives it.
 */
public final class Config implements ConfigSource {
    final Dispatcher first;
    final Dispatcher second;
    final Storage storage;
    final Database database;
    final String token;

    Config(Dispatcher first, Dispatcher second, Storage storage, Database database, String token) {
        this.first = first;
        this.second = second;
        this.storage = storage;
        this.database = database;
        this.token = token;
    }
}
