/*
 * Abstract graph exposing a ConfigSource and a ChatService; its Builder takes an Android Context
 * through setContext, which returns the Builder for chaining, before build() gives the graph.
 */
package app.di;

import android.content.Context;

import persistence.ConfigSource;

/**
 * The graph as its callers see it; AppComponent builds it.
 */
abstract class Component {

    abstract ConfigSource config();

    abstract ChatService chatService();

    interface Builder {
        Builder setContext(Context context);

        Component build();
    }
}
