/*
 * Builds ChatService objects from five injected providers. The constructor and the static create
 * method only store the providers; get() asks each one for a value and passes all five to
 * newInstance, which calls the ChatService constructor. Nothing is cached here, so every get()
 * returns a new ChatService. AppComponent gets one shared instance only because it wraps this
 * factory in DoubleCheck.provider.
 */
package app.di;

import dagger.internal.Factory;

import javax.inject.Provider;

import repository.Cache;

import service.Notifier;
import service.Presenter;

import threading.Dispatcher;

public final class ChatServiceFactory implements Factory<ChatService> {

    private final Provider<Dispatcher> firstProvider;
    private final Provider<Dispatcher> secondProvider;
    private final Provider<Cache> cacheProvider;
    private final Provider<Notifier> notifierProvider;

    private final Provider<Presenter> presenterProvider;

    public ChatServiceFactory(Provider<Dispatcher> first, Provider<Dispatcher> second, Provider<Cache> cache,
                              Provider<Notifier> notifier, Provider<Presenter> presenter) {
        this.firstProvider = first;
        this.secondProvider = second;
        this.cacheProvider = cache;
        this.notifierProvider = notifier;
        this.presenterProvider = presenter;
    }

    public static ChatServiceFactory create(Provider<Dispatcher> first, Provider<Dispatcher> second, Provider<Cache> cache,
                                            Provider<Notifier> notifier, Provider<Presenter> presenter) {
        return new ChatServiceFactory(first, second, cache, notifier, presenter);
    }

    public static ChatService newInstance(Dispatcher first, Dispatcher second, Cache cache,
                                          Notifier notifier, Presenter presenter) {
        return new ChatService(first, second, cache, notifier, presenter);
    }

    @Override
    public ChatService get() {
        // Providers are read in constructor order, first dispatcher before second, so swapping the
        // two Dispatcher providers swaps the constructor arguments.
        return newInstance(firstProvider.get(), secondProvider.get(), cacheProvider.get(), notifierProvider.get(), presenterProvider.get());
    }
}
