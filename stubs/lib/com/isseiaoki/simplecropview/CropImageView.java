package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.CropCallback;

/**
 * Stand-in for simplecropview's CropImageView (not served here): an ImageView showing the image of a
 * Uri under a crop frame the user moves (drag inside) and resizes (drag a corner); crops the frame
 * to a Bitmap fitted into the output size. Only the members CorpImageViewActivity calls.
 */
public class CropImageView extends ImageView {

    public enum CropMode { FREE, RATIO_9_16 }

    /** When the corner handles are drawn: always, or only while the frame is touched. */
    public enum ShowMode { SHOW_ALWAYS, SHOW_ON_TOUCH }

    private static final int NONE = -1;
    private static final int MOVE = 4;

    private CropMode cropMode = CropMode.FREE;
    private ShowMode handleShowMode = ShowMode.SHOW_ON_TOUCH;
    private int outputWidth;
    private int outputHeight;
    private Bitmap bitmap;
    /** The frame in the bitmap's pixels. */
    private final RectF frame = new RectF();
    private final Paint paint = new Paint();
    private final float handleSize;
    /** Corner 0..3 (left-top, right-top, right-bottom, left-bottom) being dragged, MOVE or NONE. */
    private int drag = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleSize = 16 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(handleSize / 8);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        if (bitmap != null) {
            resetFrame(null);
        }
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setOutputWidth(int width) {
        outputWidth = width;
    }

    public void setOutputHeight(int height) {
        outputHeight = height;
    }

    /** Starts loading the image of uri: initialFrameRect(initial frame or null), useThumbnail, execute(callback). */
    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    /** Starts cropping the frame, saved to saveUri when it is not null: execute(callback). */
    public CropRequest crop(Uri saveUri) {
        return new CropRequest(saveUri);
    }

    public class LoadRequest {
        private final Uri uri;
        private RectF initialFrame;
        private boolean useThumbnail;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public LoadRequest initialFrameRect(RectF initialFrame) {
            this.initialFrame = initialFrame;
            return this;
        }

        /** With a thumbnail the image is decoded at a size reduced to about the screen's. */
        public LoadRequest useThumbnail(boolean useThumbnail) {
            this.useThumbnail = useThumbnail;
            return this;
        }

        /**
         * Decodes and calls the callback on the calling thread before returning; simplecropview
         * loads on a background thread and calls back on the main thread. So here a slow Uri
         * blocks the caller, which is usually the UI thread.
         */
        public void execute(LoadCallback callback) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                if (useThumbnail) {
                    options.inJustDecodeBounds = true;
                    decode(options);
                    int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                    while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= screen) {
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                }
                Bitmap decoded = decode(options);
                if (decoded == null) {
                    throw new IOException("not an image: " + uri);
                }
                bitmap = decoded;
                setImageBitmap(decoded);
                RectF initial = null;
                if (initialFrame != null) {
                    float scale = 1f / options.inSampleSize;
                    initial = new RectF(initialFrame.left * scale, initialFrame.top * scale, initialFrame.right * scale, initialFrame.bottom * scale);
                }
                resetFrame(initial);
                callback.onSuccess();
            } catch (Exception e) {
                callback.onError(e);
            }
        }

        private Bitmap decode(BitmapFactory.Options options) throws IOException {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        }
    }

    public class CropRequest {
        private final Uri saveUri;

        CropRequest(Uri saveUri) {
            this.saveUri = saveUri;
        }

        /**
         * Runs on the calling thread too. simplecropview's crop takes the source Uri to crop from
         * and writes nothing; saving there is a separate save call. Here the Uri is only where the
         * cropped PNG is written.
         */
        public void execute(CropCallback callback) {
            try {
                Rect r = new Rect();
                frame.round(r);
                Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
                if (outputWidth > 0 && outputHeight > 0) {
                    // Fitted into the output size, keeping the frame's shape.
                    float scale = Math.min(outputWidth / (float) r.width(), outputHeight / (float) r.height());
                    cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(r.width() * scale)), Math.max(1, Math.round(r.height() * scale)), true);
                }
                if (saveUri != null) {
                    try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
                        cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                callback.onSuccess(cropped);
            } catch (Exception e) {
                callback.onError(e);
            }
        }
    }

    /** The largest frame of the crop mode's shape centred in the image, or the given one. */
    private void resetFrame(RectF initial) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (initial != null) {
            frame.set(initial);
            frame.intersect(0, 0, w, h);
        } else {
            if (cropMode == CropMode.RATIO_9_16) {
                if (w * 16 > h * 9) {
                    w = h * 9 / 16;
                } else {
                    h = w * 16 / 9;
                }
            }
            frame.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
        }
        invalidate();
    }

    /** Bitmap pixels to view coordinates. */
    private Matrix viewMatrix() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF r = new RectF();
        viewMatrix().mapRect(r, frame);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(r, paint);
        if (handleShowMode == ShowMode.SHOW_ALWAYS || drag != NONE) {
            paint.setStyle(Paint.Style.FILL);
            float s = handleSize / 2;
            float[] xs = {r.left, r.right, r.right, r.left};
            float[] ys = {r.top, r.top, r.bottom, r.bottom};
            for (int i = 0; i < 4; i++) {
                canvas.drawRect(xs[i] - s, ys[i] - s, xs[i] + s, ys[i] + s, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        Matrix toBitmap = new Matrix();
        viewMatrix().invert(toBitmap);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF r = new RectF();
                viewMatrix().mapRect(r, frame);
                float[] xs = {r.left, r.right, r.right, r.left};
                float[] ys = {r.top, r.top, r.bottom, r.bottom};
                drag = r.contains(p[0], p[1]) ? MOVE : NONE;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(p[0] - xs[i]) <= handleSize && Math.abs(p[1] - ys[i]) <= handleSize) {
                        drag = i;
                    }
                }
                toBitmap.mapPoints(p);
                lastX = p[0];
                lastY = p[1];
                invalidate();
                return drag != NONE;
            case MotionEvent.ACTION_MOVE:
                toBitmap.mapPoints(p);
                if (drag == MOVE) {
                    frame.offset(clamp(p[0] - lastX, -frame.left, bitmap.getWidth() - frame.right),
                            clamp(p[1] - lastY, -frame.top, bitmap.getHeight() - frame.bottom));
                } else if (drag != NONE) {
                    resize(clamp(p[0], 0, bitmap.getWidth()), clamp(p[1], 0, bitmap.getHeight()));
                }
                lastX = p[0];
                lastY = p[1];
                invalidate();
                return true;
            default:
                drag = NONE;
                invalidate();
                return true;
        }
    }

    /** Moves the dragged corner to (x, y), the opposite corner staying put. */
    private void resize(float x, float y) {
        boolean left = drag == 0 || drag == 3;
        boolean top = drag < 2;
        float anchorX = left ? frame.right : frame.left;
        float anchorY = top ? frame.bottom : frame.top;
        float w = Math.abs(x - anchorX);
        float h = Math.abs(y - anchorY);
        if (cropMode == CropMode.RATIO_9_16) {
            float room = top ? anchorY : bitmap.getHeight() - anchorY;
            h = Math.min(w * 16 / 9, room);
            w = h * 9 / 16;
        }
        float l = left ? anchorX - w : anchorX;
        float t = top ? anchorY - h : anchorY;
        // Nothing keeps a minimum size here, so a corner dragged onto the opposite one leaves a
        // zero-size frame. The next crop then fails in createBitmap and goes to onError;
        // simplecropview keeps the frame at least a minimum size (50dp by default).
        frame.set(l, t, l + w, t + h);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
