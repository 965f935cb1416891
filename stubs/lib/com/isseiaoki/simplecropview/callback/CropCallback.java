package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

/** Stand-in for simplecropview's CropCallback, given the Bitmap CropImageView cropped (not served here). */
public interface CropCallback extends Callback {
    /**
     * Callback carrying a Bitmap; usable wherever a Callback is accepted.
     */
    void onSuccess(Bitmap bitmap);
}
