/*
 * The constructor is public so that CacheModule, in package repository, can build it.
 */
package service;

import threading.Dispatcher;

/**
 * Holds what CacheModule gives it.
 */
public final class ImageLoader {
    final Dispatcher dispatcher;

    public ImageLoader(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
