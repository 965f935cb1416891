package services;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

/**
 * アプリ共通の Volley 要求キュー (ChatApplication.appServices). 作るのは AppServicesFactory.
 */
public class AppServices extends RequestQueue {

    public AppServices(Cache cache, Network network) {
        super(cache, network);
    }
}
