/*
 * Immutable holder of nine values. Three ConfigSource slots and two Dispatcher slots are told
 * apart only by their position. The constructor takes context, store, first, client, executor,
 * second, firstDispatcher, secondDispatcher and third in that order, so passing two same-typed
 * values the other way round compiles but swaps the fields. The constructor is package-private.
 */
package service;

import android.content.Context;

import java.util.concurrent.Executor;

import persistence.ConfigSource;

import store.DataStore;

import threading.Dispatcher;

/**
 * Holds what NotifierFactory gives it.
 */
public final class Notifier {
    final Context context;
    final DataStore store;
    final ConfigSource first;
    final HttpClient client;
    final Executor executor;
    final ConfigSource second;
    final Dispatcher firstDispatcher;
    final Dispatcher secondDispatcher;
    final ConfigSource third;

    Notifier(Context context, DataStore store, ConfigSource first, HttpClient client, Executor executor,
             ConfigSource second, Dispatcher firstDispatcher, Dispatcher secondDispatcher,
             ConfigSource third) {
        this.context = context;
        this.store = store;
        this.first = first;
        this.client = client;
        this.executor = executor;
        this.second = second;
        this.firstDispatcher = firstDispatcher;
        this.secondDispatcher = secondDispatcher;
        this.third = third;
    }
}
