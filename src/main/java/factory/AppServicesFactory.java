package factory;

import android.content.Context;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import services.AppServices;

/**
 * AppServices を組み立てて動かし始める. 応答のキャッシュはキャッシュディレクトリの "volley".
 */
public class AppServicesFactory {

    public static AppServices create(Context context) {
        AppServices services = new AppServices(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        services.start();
        return services;
    }
}
