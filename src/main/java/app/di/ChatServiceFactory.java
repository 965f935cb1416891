package app.di;

import repository.Cache;

import service.Notifier;
import service.Presenter;

import threading.Dispatcher;

/**
 * Each get() builds a new ChatService from fresh get() calls on all five providers; this factory
 * does not cache the result.
 */
public final class ChatServiceFactory implements n1.b_2<ChatService> {

    private final n2.a_2<Dispatcher> firstProvider;
    private final n2.a_2<Dispatcher> secondProvider;
    private final n2.a_2<Cache> eventProvider;
    private final n2.a_2<Notifier> routerProvider;

    private final n2.a_2<Presenter> managerProvider;

    public ChatServiceFactory(n2.a_2<Dispatcher> first, n2.a_2<Dispatcher> second, n2.a_2<Cache> event,
                              n2.a_2<Notifier> router, n2.a_2<Presenter> manager) {
        this.firstProvider = first;
        this.secondProvider = second;
        this.eventProvider = event;
        this.routerProvider = router;
        this.managerProvider = manager;
    }

    public static ChatServiceFactory create(n2.a_2<Dispatcher> first, n2.a_2<Dispatcher> second, n2.a_2<Cache> event,
                                            n2.a_2<Notifier> router, n2.a_2<Presenter> manager) {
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
