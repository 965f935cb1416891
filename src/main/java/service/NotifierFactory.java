/*
 * get() calls each of the nine providers once, left to right in parameter order, and passes the
 * results straight into Notifier's constructor. Three parameters are Provider<ConfigSource> and
 * two are Provider<Dispatcher>, so the compiler cannot catch a call site that passes them in the
 * wrong order. Keep this parameter order the same as Notifier's constructor.
 */
package service;

import android.content.Context;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import persistence.ConfigSource;

import store.DataStore;

import threading.Dispatcher;

/**
 * Each get() builds a new Notifier from fresh get() calls on all nine providers.
 */
public final class NotifierFactory {

    public static Factory<Notifier> create(Provider<Context> context, Provider<DataStore> store,
                                           Provider<ConfigSource> first, Provider<HttpClient> client,
                                           Provider<Executor> executor, Provider<ConfigSource> second,
                                           Provider<Dispatcher> firstDispatcher,
                                           Provider<Dispatcher> secondDispatcher,
                                           Provider<ConfigSource> third) {
        return () -> new Notifier(context.get(), store.get(), first.get(), client.get(), executor.get(),
                second.get(), firstDispatcher.get(), secondDispatcher.get(), third.get());
    }
}
