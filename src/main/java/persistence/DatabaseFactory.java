/*
 * create() only captures the three providers and calls none of them; nothing is read until get()
 * runs, and then the reads happen in context, callbacks, migrations order.
 */
package persistence;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new Database from fresh get() calls on all three providers.
 */
public final class DatabaseFactory {

    public static Factory<Database> create(Provider<Context> context, Provider<DatabaseCallbacks> callbacks,
                                           Provider<DatabaseMigrations> migrations) {
        return () -> new Database(context.get(), callbacks.get(), migrations.get());
    }
}
