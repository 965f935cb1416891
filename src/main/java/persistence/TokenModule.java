/*
 * The ID is looked up again through the context's ContentResolver on every get(); create() only
 * captures the provider and calls no Android API.
 */
package persistence;

import android.content.Context;
import android.provider.Settings;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Gives the device's ANDROID_ID, as ChatApplication reads it, from a fresh get() on the context provider.
 */
public final class TokenModule {

    public static Factory<String> create(Provider<Context> context) {
        return () -> Settings.Secure.getString(context.get().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
