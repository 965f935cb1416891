/*
 * Dispatcher has no fields, so each get() yields a separate, empty instance.
 */
package threading;

import dagger.internal.Factory;

/**
 * Gives a new Dispatcher on each get().
 */
public final class SchedulersModule {

    public static Factory<Dispatcher> create() {
        return () -> new Dispatcher();
    }
}
