/*
 * Immutable holder of the four values that NetworkModule passes in. Its constructor is public
 * because NetworkModule, in package repository, has to call it from outside package service.
 */
package service;

import android.content.Context;

import persistence.ConfigSource;

import threading.Dispatcher;

/**
 * Holds what NetworkModule gives it.
 */
public final class HttpClient {
    final Context context;
    final ConfigSource config;
    final ImageLoader loader;
    final Dispatcher dispatcher;

    public HttpClient(Context context, ConfigSource config, ImageLoader loader, Dispatcher dispatcher) {
        this.context = context;
        this.config = config;
        this.loader = loader;
        this.dispatcher = dispatcher;
    }
}
