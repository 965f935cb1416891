/*
 * create() returns a Factory whose every get() builds a fresh instance that holds no state.
 */
package persistence;

import dagger.internal.Factory;

/**
 * Handed to DatabaseFactory; it is given nothing.
 */
public final class DatabaseMigrations {

    public static Factory<DatabaseMigrations> create() {
        return DatabaseMigrations::new;
    }
}
