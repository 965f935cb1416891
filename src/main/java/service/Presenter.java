/*
 * Immutable holder of an Executor, an HttpClient and two ConfigSource values. first and second
 * differ only by position, so the order of constructor arguments decides which field gets which
 * value.
 */
package service;

import java.util.concurrent.Executor;

import persistence.ConfigSource;

/**
 * Holds what PresenterFactory gives it.
 */
public final class Presenter {
    final Executor executor;
    final ConfigSource first;
    final HttpClient client;
    final ConfigSource second;

    Presenter(Executor executor, ConfigSource first, HttpClient client, ConfigSource second) {
        this.executor = executor;
        this.first = first;
        this.client = client;
        this.second = second;
    }
}
