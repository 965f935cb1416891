/*
 * Supplies the app's background Executor through Dagger's Factory type.
 */
package app.di;

import dagger.internal.Factory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Gives a new single-thread Executor on each get(); AppComponent keeps one.
 */
final class ExecutorModule {

    static Factory<Executor> provideExecutor() {
        // The method reference serves as Factory.get(); nothing is cached here, so reuse depends
        // on the caller keeping the first result.
        return Executors::newSingleThreadExecutor;
    }
}
