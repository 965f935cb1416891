package com.isseiaoki.simplecropview.callback;

/** Stand-in for simplecropview's LoadCallback, told when CropImageView has loaded an image (not served here). */
public interface LoadCallback extends Callback {
    /**
     * Callback with no payload; usable wherever a Callback is accepted.
     */
    void onSuccess();
}
