package com.isseiaoki.simplecropview.callback;

/** Stand-in for simplecropview's Callback, the parent of its load and crop callbacks (not served here). */
public interface Callback {
    /**
     * Called when the work fails.
     */
    void onError(Throwable e);
}
