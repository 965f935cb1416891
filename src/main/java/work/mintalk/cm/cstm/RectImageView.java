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

/**
 * NetworkImageView drawn as a square with rounded corners of radius 30. A bitmap set through
 * setLocalImageBitmap is applied after each layout, so it replaces the network image.
 */
public class RectImageView extends NetworkImageView {
    private boolean hasLocalBitmap;
    private Bitmap localBitmap;
    private Paint paint;
    private int squareSize;

    public RectImageView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    // Crops the bitmap to a centered square.
    private Bitmap toSquare(Bitmap paramBitmap) {
        // Keeps the centre of the longer side. For 200x100, i=100 and f1=(100-200)/2=-50, so the
        // bitmap is drawn 50px to the left. Integer division truncates, so for an odd difference
        // the crop sits one pixel off centre.
        if (paramBitmap.getWidth() == paramBitmap.getHeight())
            return paramBitmap;
        int i = Math.min(paramBitmap.getWidth(), paramBitmap.getHeight());
        Bitmap localBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
        Canvas localCanvas = new Canvas(localBitmap);
        float f1 = 0.0F;
        if (paramBitmap.getWidth() > i)
            f1 = (i - paramBitmap.getWidth()) / 2;
        float f2 = 0.0F;
        if (paramBitmap.getHeight() > i)
            f2 = (i - paramBitmap.getHeight()) / 2;
        localCanvas.drawBitmap(paramBitmap, f1, f2, null);
        return localBitmap;
    }

    private int measureSquareSize(int paramInt) {
        int i = View.MeasureSpec.getMode(paramInt);
        int j = View.MeasureSpec.getSize(paramInt);
        // The two constants are MeasureSpec.EXACTLY and AT_MOST, which use the given size.
        // UNSPECIFIED falls back to the side from the last draw, which is 0 before the first draw.
        if ((i == 1073741824) || (i == -2147483648))
            return j;
        return this.squareSize;
    }

    @Override
    public void setImageUrl(String paramString, ImageLoader parama) {
        // Loading a URL clears the local override, so onLayout stops reapplying the old bitmap.
        this.hasLocalBitmap = false;
        super.setImageUrl(paramString, parama);
    }

    @Override
    protected void onDraw(Canvas paramCanvas) {
        // Assumes the drawable is a BitmapDrawable; any other drawable makes this cast throw.
        BitmapDrawable localDrawable = (BitmapDrawable) getDrawable();
        if (localDrawable == null)
            return;
        if ((getWidth() == 0) || (getHeight() == 0))
            return;
        Bitmap localBitmap = localDrawable.getBitmap();
        if (localBitmap == null)
            return;
        Bitmap localBitmap1 = toSquare(localBitmap);
        // The side is the smaller canvas dimension. The square bitmap is scaled to it again on
        // every draw.
        this.squareSize = paramCanvas.getWidth();
        if (paramCanvas.getHeight() < this.squareSize)
            this.squareSize = paramCanvas.getHeight();
        BitmapShader localBitmapShader = new BitmapShader(Bitmap.createScaledBitmap(localBitmap1, this.squareSize, this.squareSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.paint.setShader(localBitmapShader);
        RectF localRectF = new RectF(0.0F, 0.0F, this.squareSize, this.squareSize);
        paramCanvas.drawRoundRect(localRectF, 30.0F, 30.0F, this.paint);
    }

    @Override
    protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
        if (this.hasLocalBitmap)
            setImageBitmap(this.localBitmap);
    }

    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        // Only the width spec counts; the height always equals the width.
        int i = measureSquareSize(paramInt1);
        setMeasuredDimension(i, i);
    }

    public void setLocalImageBitmap(Bitmap paramBitmap) {
        if (paramBitmap != null)
            this.hasLocalBitmap = true;
        this.localBitmap = paramBitmap;
        requestLayout();
    }
}
