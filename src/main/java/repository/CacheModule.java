/*
 * The Dispatcher provider is read only inside get(), so each ImageLoader holds whatever that
 * provider returns at that moment.
 */
package repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import service.ImageLoader;

import threading.Dispatcher;

/**
 * Each get() builds a new ImageLoader from a fresh get() on its provider.
 */
public final class CacheModule {

    public static Factory<ImageLoader> create(Provider<Dispatcher> dispatcher) {
        return () -> new ImageLoader(dispatcher.get());
    }
}
