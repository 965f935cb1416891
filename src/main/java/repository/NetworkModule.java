/*
 * get() reads context, config, loader and dispatcher in that order, which matches HttpClient's
 * constructor, and create() reads none of them. Whether two clients share a loader or dispatcher
 * depends only on what those providers return.
 */
package repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import persistence.ConfigSource;

import service.HttpClient;
import service.ImageLoader;

import threading.Dispatcher;

/**
 * Each get() builds a new HttpClient from fresh get() calls on all four providers.
 */
public final class NetworkModule {

    public static Factory<HttpClient> create(Provider<Context> context, Provider<ConfigSource> config,
                                             Provider<ImageLoader> loader, Provider<Dispatcher> dispatcher) {
        return () -> new HttpClient(context.get(), config.get(), loader.get(), dispatcher.get());
    }
}
