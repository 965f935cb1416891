/*
 * get() calls context, then first, then second, once each. Both Dispatcher providers share a type,
 * so swapping them where create() is called compiles and silently swaps Client's fields.
 */
package store;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import threading.Dispatcher;

/**
 * Each get() builds a new Client from fresh get() calls on all three providers.
 */
public final class ClientModule {

    public static Factory<Client> create(Provider<Context> context, Provider<Dispatcher> first,
                                         Provider<Dispatcher> second) {
        return () -> new Client(context.get(), first.get(), second.get());
    }
}
