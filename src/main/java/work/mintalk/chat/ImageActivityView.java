/*
 * Shows one remote image full screen and closes when it is tapped. The URL comes from the
 * image_url extra and is fetched by a Volley ImageLoader built on ChatApplication's shared request
 * queue and image cache. As a result, images already cached elsewhere in the app are reused.
 */
package work.mintalk.chat;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import work.mintalk.cm.common.ChatApplication;

public class ImageActivityView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.m_netimageview_activity);
        String imageUrl = getIntent().getStringExtra("image_url");

        NetworkImageView imgView = findViewById(R.id.imgView);

        ImageLoader imgLoader = new ImageLoader(ChatApplication.requestQueue
                ,ChatApplication.imageCache);
        imgView.setImageUrl(imageUrl, imgLoader);

        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
