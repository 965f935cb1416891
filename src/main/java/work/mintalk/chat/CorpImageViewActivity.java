/*
 * Lets the user crop the image at the launching intent's data URI and hands the cropped bitmap
 * back to the caller. onCreate reads the URI and the pic_select extra, sizes the CropImageView's
 * output accordingly and loads the image. The settings button starts the crop, and
 * cropResultCallback returns result code 1 with the bitmap under CROPPED_IMAGE; the cancel button
 * finishes with result code 0.
 */
package work.mintalk.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;

import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.CropCallback;

public class CorpImageViewActivity extends Activity {

    private CropImageView cropImageView;
    private RectF cropRect = null;
    private Uri sourceUri = null;
    /**
     * The load outcome is ignored, so a failed load leaves the view empty with no message.
     */
    private final LoadCallback emptyCallback = new LoadCallback() {
        @Override public void onSuccess() { }
        @Override public void onError(Throwable e) { }
    };

    private final CropCallback cropResultCallback = new CropCallback() {

        @Override public void onSuccess(Bitmap bmp) {
            Intent intent = new Intent();
            intent.putExtra("CROPPED_IMAGE", bmp);
            // Code 1 is RESULT_FIRST_USER, not RESULT_OK (which is -1), so callers must test for
            // 1.
            setResult(1,intent);
            finish();
        }

        @Override public void onError(Throwable e) {

            // The activity stays open on error, so the user can reframe and try again.
            Toast.makeText(getApplicationContext(), "画像サイズをみなおしてください", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mintalk_corpimageview);

        Uri sourceUri = getIntent().getData(); // 画像の取得

        // A missing extra defaults to 2; any value other than 1 or 2 keeps the view's own crop
        // settings.
        int picSelect = getIntent().getIntExtra("pic_select",2);

        cropImageView = findViewById(R.id.cropImageView);  // 画像の設定

        // Value 1 fixes the output at 200x200 and keeps the view's default crop mode.
        if (picSelect==1) {
            cropImageView.setOutputWidth(200); //ID画像　サイズ
            cropImageView.setOutputHeight(200); //ID画像　サイズ
        }

        if (picSelect==2) {
            cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
            cropImageView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS); //自分でサイズ調整する
            cropImageView.setOutputWidth(400);
            cropImageView.setOutputHeight(400);
        }

        cropImageView.load(sourceUri)
                .initialFrameRect(cropRect)
                .useThumbnail(true)
                .execute(emptyCallback);

        findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                cropImageView
                        .crop(CorpImageViewActivity.this.sourceUri)
                        .execute(cropResultCallback);
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent();
                setResult(0,intent);
                finish();
            }
        });
    }

}
