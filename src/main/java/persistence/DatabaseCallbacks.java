/*
 * create() returns a Factory whose every get() builds a fresh instance that holds no state.
 */
package persistence;

import dagger.internal.Factory;

/**
 * Handed to DatabaseFactory; it is given nothing.
 */
public final class DatabaseCallbacks {

    public static Factory<DatabaseCallbacks> create() {
        return DatabaseCallbacks::new;
    }
}
