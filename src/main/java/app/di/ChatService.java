package app.di;

import repository.Cache;

import service.Notifier;
import service.Presenter;

import threading.Dispatcher;

/**
 * Holds what ChatServiceFactory gives it.
 */
public final class ChatService {
    final Dispatcher first;
    final Dispatcher second;
    final Cache event;
    final Notifier router;
    final Presenter manager;

    ChatService(Dispatcher first, Dispatcher second, Cache event, Notifier router, Presenter manager) {
        this.first = first;
        this.second = second;
        this.event = event;
        this.router = router;
        this.manager = manager;
    }
}
