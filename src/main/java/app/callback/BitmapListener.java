package app.callback;

import android.graphics.Bitmap;

public interface BitmapListener extends Listener {
    /**
     * Callback carrying a Bitmap; usable wherever a Listener is accepted.
     */
    void onBitmapLoaded(Bitmap bitmap);
}
