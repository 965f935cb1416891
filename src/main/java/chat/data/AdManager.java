/*
 * Keeps a weighted list of ads fetched from a web API, picks one at random in proportion to its
 * rate, shows it in a bound ImageView and appends each shown ad to a local CSV file for later
 * upload. The singleton's constructor starts a background thread that fetches the list with
 * request code 701, and handleAdResponse rebuilds ads and totalRate, which pickWeightedAd reads
 * under the same monitor. bindView must run before showAd, because showAd draws into the view that
 * bindView stored, and the click handler reads the ad that showAd put in the view's tag.
 * uploadImpressions sends the CSV with request 702, and onResult passes that completion to the
 * listener given to setListener.
 */
package chat.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Ad;
import model.AdItem;

import webapi.WebApiClient;

import work.mintalk.cm.common.ChatApplication;

public class AdManager implements WebApiClient.ResultListener{
    /**
     * Created eagerly when the class loads, so the ChatApplication fields used by the constructor
     * must already be set by then.
     */
    private static final AdManager instance = new AdManager();

    ImageLoader imageLoader;
    WebApiClient apiClient;

    ArrayList<AdItem> ads = new ArrayList<>();
    /**
     * Sum of the rates of every item in ads; parseAds adds to it and clear resets it, and
     * pickWeightedAd draws a number in the range 0 to totalRate - 1.
     */
    int totalRate = 0;

    /**
     * Holds one permit: the constructor takes it and fetchAds gives it back once the first list is
     * in place, or the catch gives it back if setup throws.
     */
    private final Semaphore initLock  = new Semaphore(1);

    private AdManager() {
        try {
            initLock.acquire();
            apiClient = new WebApiClient(null, this, ChatApplication.deviceId, ChatApplication.packageName, ChatApplication.platform);
            // Runs on its own thread because sendSync blocks until the response arrives.
            new Thread(() -> fetchAds()).start();
            imageLoader = new ImageLoader(ChatApplication.requestQueue, ChatApplication.imageCache);
            // Volley's ImageLoader holds finished image responses for 1000 ms so it can deliver
            // them in batches.
            imageLoader.setBatchedResponseDelay(1000);
        }
        catch (Exception e) {
            e.printStackTrace();
            initLock.release();
        }
    }

    public static AdManager getInstance() {
        return instance;
    }

    private void fetchAds() {
        // The result may be null; handleAdResponse treats that as an empty list.
        JSONObject jsonResult = apiClient.sendSync(701, new Bundle(), "", null);
        handleAdResponse(jsonResult);
        initLock.release();
    }

    public void saveImpression(Context context, Ad ad){
        String outOverlayImagesId;
        try {
            FileOutputStream fileOut;
            PrintWriter writer = null;
            String adType = ad.adType;
            // Only ad type "1" is cast to AdItem to read its image id; every other type gets an
            // empty id, so the check below writes nothing. For example, type "1" with id "42"
            // appends the line "1,42".
            if(adType.equals("1")) {
                outOverlayImagesId = ((AdItem)ad).outOverlayImagesId;
            }
            else {
                outOverlayImagesId = "";
            }
            if(!adType.equals("") && !outOverlayImagesId.equals("")) {
                // MODE_APPEND makes lines pile up across calls until deleteImpressions removes the
                // file.
                fileOut = context.openFileOutput("imp.csv", Context.MODE_APPEND);                   // FileIOシステム開く
                writer = new PrintWriter(new OutputStreamWriter(fileOut, StandardCharsets.UTF_8));
                writer.println(String.format("%s,%s", adType, outOverlayImagesId));
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        totalRate = 0;
        ads.clear();
    }

    public void deleteImpressions(Context context) {
        context.deleteFile("imp.csv");
    }


    @Override
    public void onResult(int requestCode, int resultCode, String err_msg, JSONObject jsonResult) {
        try {
            switch (requestCode) {
                case 701: {
                    handleAdResponse(jsonResult);
                    break;
                }

                case 702: {
                    listener.onImpressionsUploaded();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }

    @Override
    public void onFailure(int requestCode, int resultCode, String err_msg) {
    }

    /**
     * Example: rates 3, 1 and 6 give totalRate 10; a draw of 0 to 2 returns the first ad, 3
     * returns the second, and 4 to 9 return the third. When the list is empty totalRate is 0, so
     * the method returns null.
     */
    public synchronized AdItem pickWeightedAd() {
        if(totalRate > 0) {
            int randomNum = new Random().nextInt(totalRate);

            int current = 0;
            for (AdItem item : ads) {
                current += item.rate;
                // Because the test is strictly greater, an item with rate 0 is not chosen: the
                // running sum before it is still at most randomNum, and adding 0 does not change
                // that.
                if (current > randomNum) {
                    return item;
                }
            }
        }
        return null;
    }

    public void showAd(Context context){
        AdItem ad = pickWeightedAd();
        ImageView view = adView;

        // With no ad, the view is hidden and its tag becomes null.
        if (ad == null){
            view.setVisibility(View.GONE);
        }
        else {
            view.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(ad.imageUrl)
                    .centerCrop()
                    .into(view);

            // An impression is recorded only when an ad is actually displayed.
            saveImpression(context, ad);
        }
        // The click handler set up in bindView reads this tag to find the redirect URL.
        view.setTag(ad);
    }

    /**
     * Synchronized with pickWeightedAd so that a pick cannot run while the list is being rebuilt.
     * The list is cleared first, so a null response or a response without "list" leaves no ads,
     * and a parse error partway through keeps the items read before it.
     */
    public synchronized void handleAdResponse(JSONObject jsonResult) {
        try {
            clear();
            if (jsonResult != null) {
                parseAds(jsonResult.getJSONArray("list"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every entry needs all six keys, and "rate" is a string parsed with Integer.parseInt. A
     * non-numeric rate throws, and handleAdResponse catches it. This method appends and does not
     * clear, so its caller clears first.
     */
    public void parseAds(JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            AdItem item = new AdItem();
            item.outOverlayImagesId = list.getJSONObject(i).getString("mAdOutOverlayImagesId");
            item.outOverlaysId = list.getJSONObject(i).getString("mAdOutOverlaysId");
            item.adType = list.getJSONObject(i).getString("ad_type");
            item.rate = Integer.parseInt(list.getJSONObject(i).getString("rate"));
            item.imageUrl = list.getJSONObject(i).getString("imgUrl");
            item.redirectUrl = list.getJSONObject(i).getString("redirectUrl");
            ads.add(item);
            totalRate += item.rate;
        }
    }

    public void uploadImpressions(Context context) {
        Bundle bundle = new Bundle();
        // getFileStreamPath points to the same app-private file that openFileOutput writes in
        // saveImpression.
        File file = context.getFileStreamPath("imp.csv").getAbsoluteFile();
        if (file.exists()) {
            // The file stays on disk after the upload; deleteImpressions removes it.
            apiClient.requestFile(702, bundle, file);
        }
    }


    // ---------------------------------------------------------------
    // UI
    // ---------------------------------------------------------------

    ImageView adView;

    // リスナー
    public interface AdListener {
        void onImpressionsUploaded();
    }
    AdListener listener;

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the view for showAd. A click opens the tagged ad's redirectUrl with an ACTION_VIEW
     * intent in the given context.
     */
    public void bindView(final Context context, ImageView view) {
        adView = view;
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdItem ad = (AdItem)v.getTag();
                Uri uri = Uri.parse(ad.redirectUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });

    }

}
