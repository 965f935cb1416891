/*
 * Immutable holder of a Context, a DatabaseCallbacks and a DatabaseMigrations. Its constructor is
 * package-private, so only code in package persistence, such as DatabaseFactory's lambda, can
 * build one.
 */
package persistence;

import android.content.Context;

/**
 * Holds what DatabaseFactory gives it.
 */
public final class Database {
    final Context context;
    final DatabaseCallbacks callbacks;
    final DatabaseMigrations migrations;

    Database(Context context, DatabaseCallbacks callbacks, DatabaseMigrations migrations) {
        this.context = context;
        this.callbacks = callbacks;
        this.migrations = migrations;
    }
}
