/*
 * Plain holder for the chat graph's two dispatchers, cache, notifier and presenter, all fixed by a
 * package-private constructor so only code in app.di can create one.
 */
package app.di;

import repository.Cache;

import service.Notifier;
import service.Presenter;

import threading.Dispatcher;

/**
 * Holds what ChatServiceFactory gives it.
 */
public final class ChatService {
    /**
     * first and second share a type, so their roles come only from the order of the constructor's
     * arguments.
     */
    final Dispatcher first;
    final Dispatcher second;
    final Cache cache;
    final Notifier notifier;
    final Presenter presenter;

    ChatService(Dispatcher first, Dispatcher second, Cache cache, Notifier notifier, Presenter presenter) {
        this.first = first;
        this.second = second;
        this.cache = cache;
        this.notifier = notifier;
        this.presenter = presenter;
    }
}
