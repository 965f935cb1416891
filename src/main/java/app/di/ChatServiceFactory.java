package app.di;

import dagger.internal.Factory;

import javax.inject.Provider;

import repository.Cache;

import service.Notifier;
import service.Presenter;

import threading.Dispatcher;

/**
 * Each get() builds a new ChatService from fresh get() calls on all five providers; this factory
 * does not cache the result.
 */
public final class ChatServiceFactory implements Factory<ChatService> {

    private final Provider<Dispatcher> firstProvider;
    private final Provider<Dispatcher> secondProvider;
    private final Provider<Cache> eventProvider;
    private final Provider<Notifier> routerProvider;

    private final Provider<Presenter> managerProvider;

    public ChatServiceFactory(Provider<Dispatcher> first, Provider<Dispatcher> second, Provider<Cache> event,
                              Provider<Notifier> router, Provider<Presenter> manager) {
        this.firstProvider = first;
        this.secondProvider = second;
        this.eventProvider = event;
        this.routerProvider = router;
        this.managerProvider = manager;
    }

    public static ChatServiceFactory create(Provider<Dispatcher> first, Provider<Dispatcher> second, Provider<Cache> event,
                                            Provider<Notifier> router, Provider<Presenter> manager) {
        return new ChatServiceFactory(first, second, event, router, manager);
    }

    /**
     * Arguments go to the ChatService constructor in the same order. The two Dispatcher slots
     * share a type, so swapping them would still compile.
     */
    public static ChatService newInstance(Dispatcher first, Dispatcher second, Cache event,
                                          Notifier router, Presenter manager) {
        return new ChatService(first, second, event, router, manager);
    }

    @Override
    public ChatService get() {
        return newInstance(firstProvider.get(), secondProvider.get(), eventProvider.get(), routerProvider.get(), managerProvider.get());
    }
}
