/*
 * get() calls executor, first, client and second once each, in that order. The two ConfigSource
 * providers share a type, so Presenter cannot tell them apart; only their position does that.
 */
package service;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import persistence.ConfigSource;

/**
 * Each get() builds a new Presenter from fresh get() calls on all four providers.
 */
public final class PresenterFactory {

    public static Factory<Presenter> create(Provider<Executor> executor, Provider<ConfigSource> first,
                                            Provider<HttpClient> client, Provider<ConfigSource> second) {
        return () -> new Presenter(executor.get(), first.get(), client.get(), second.get());
    }
}
