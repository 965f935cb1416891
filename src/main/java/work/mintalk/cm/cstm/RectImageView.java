/*
 * Shows a network or local image as a square with rounded corners. onMeasure sizes the view as a
 * square from the width spec, and onDraw center-crops the current bitmap, scales it to the smaller
 * canvas side and paints it through a shader. A bitmap set with setLocalImageBitmap is reapplied
 * after every layout until setImageUrl clears that state, so whichever of the two is called last
 * decides the image source.
 */
package work.mintalk.cm.cstm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class RectImageView extends NetworkImageView {
    /**
     * Set by setLocalImageBitmap with a non-null bitmap and cleared only by setImageUrl.
     */
    private boolean hasLocalBitmap;
    private Bitmap localBitmap;
    private Paint paint;
    private int squareSize;

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    // Crops the bitmap to a centered square.
    private Bitmap toSquare(Bitmap bitmap) {
        // Keeps the centre of the longer side. For 200x100, side=100 and left=(100-200)/2=-50, so the
        // bitmap is drawn 50px to the left. Integer division truncates, so for an odd difference
        // the crop sits one pixel off centre.
        if (bitmap.getWidth() == bitmap.getHeight())
            return bitmap;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap squareBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareBitmap);
        float left = 0.0F;
        if (bitmap.getWidth() > side)
            left = (side - bitmap.getWidth()) / 2;
        float top = 0.0F;
        if (bitmap.getHeight() > side)
            top = (side - bitmap.getHeight()) / 2;
        canvas.drawBitmap(bitmap, left, top, null);
        return squareBitmap;
    }

    private int measureSquareSize(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        // EXACTLY and AT_MOST use the given size. UNSPECIFIED falls back to the side from the last
        // draw, which is 0 before the first draw.
        if ((mode == View.MeasureSpec.EXACTLY) || (mode == View.MeasureSpec.AT_MOST))
            return size;
        return this.squareSize;
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        this.hasLocalBitmap = false;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable must be a BitmapDrawable for this cast to succeed; a missing drawable,
        // missing bitmap or zero-sized view draws nothing, and super.onDraw is never called.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable == null)
            return;
        if ((getWidth() == 0) || (getHeight() == 0))
            return;
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap == null)
            return;
        Bitmap squareBitmap = toSquare(bitmap);
        // The side is the smaller canvas dimension and is kept so measureSquareSize can reuse it.
        // For a 300x200 canvas it is 200, and the cropped bitmap is scaled to 200x200 without
        // filtering, then drawn with 30px corner radii.
        this.squareSize = canvas.getWidth();
        if (canvas.getHeight() < this.squareSize)
            this.squareSize = canvas.getHeight();
        BitmapShader shader = new BitmapShader(Bitmap.createScaledBitmap(squareBitmap, this.squareSize, this.squareSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.paint.setShader(shader);
        RectF rect = new RectF(0.0F, 0.0F, this.squareSize, this.squareSize);
        canvas.drawRoundRect(rect, 30.0F, 30.0F, this.paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Setting the local bitmap after super.onLayout makes it replace whatever the
        // network-image logic set during layout.
        super.onLayout(changed, left, top, right, bottom);
        if (this.hasLocalBitmap)
            setImageBitmap(this.localBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec counts; the height spec is ignored so the view always ends up
        // square.
        int side = measureSquareSize(widthMeasureSpec);
        setMeasuredDimension(side, side);
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        if (bitmap != null)
            this.hasLocalBitmap = true;
        this.localBitmap = bitmap;
        // A null bitmap stores null but leaves hasLocalBitmap unchanged. The bitmap is applied in
        // onLayout, which this request triggers.
        requestLayout();
    }
}
