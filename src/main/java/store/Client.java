/*
 * Immutable holder of a Context and two Dispatchers, first and second, which are told apart only
 * by their position in the constructor.
 */
package store;

import android.content.Context;

import threading.Dispatcher;

/**
 * Holds what ClientModule gives it.
 */
public final class Client {
    final Context context;
    final Dispatcher first;
    final Dispatcher second;

    Client(Context context, Dispatcher first, Dispatcher second) {
        this.context = context;
        this.first = first;
        this.second = second;
    }
}
