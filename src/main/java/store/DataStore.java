/*
 * Immutable holder of a Context and a Client; only code in package store can construct it.
 */
package store;

import android.content.Context;

/**
 * Holds what DataStoreModule gives it.
 */
public final class DataStore {
    final Context context;
    final Client client;

    DataStore(Context context, Client client) {
        this.context = context;
        this.client = client;
    }
}
