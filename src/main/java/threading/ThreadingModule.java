/*
 * create() captures nothing, and each get() allocates a new, empty Dispatcher.
 */
package threading;

import dagger.internal.Factory;

/**
 * Gives a new Dispatcher on each get().
 */
public final class ThreadingModule {

    public static Factory<Dispatcher> create() {
        return () -> new Dispatcher();
    }
}
