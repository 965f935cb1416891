/*
 * create() reads nothing up front, and Storage has no fields, so no instance carries state.
 */
package persistence;

import dagger.internal.Factory;

/**
 * Gives a new Storage on each get().
 */
public final class StorageModule {

    public static Factory<Storage> create() {
        return () -> new Storage();
    }
}
